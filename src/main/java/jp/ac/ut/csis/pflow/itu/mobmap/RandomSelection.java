/*
 * Picks a random set of PIDs and copies every line of the .csv files in a directory whose first
 * column is one of them into a single output file. The arguments are the number of PIDs to pick,
 * the PID range, the input directory and the output file.
 */
package jp.ac.ut.csis.pflow.itu.mobmap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.apache.commons.lang.text.StrTokenizer;

public class RandomSelection {
    public static void main(String[] args) {
        int count = Integer.parseInt(args[0]);
        int pidNum = Integer.parseInt(args[1]);
        File inputDir = new File(args[2]);
        File outputFile = new File(args[3]);

        // ランダムにPIDを選択
        Set<Integer> idSet = makeIdSet(count, pidNum);

        File[] files = inputDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.getName().endsWith(".csv");
            }
        });

        try (BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile))) {
            for (File inputFile : files) {
                System.out.println(inputFile.getName());
                try (BufferedReader br = new BufferedReader(new FileReader(inputFile))) {
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        StrTokenizer tokenizer = StrTokenizer.getCSVInstance(line);
                        String[] tokens = tokenizer.getTokenArray();

                        int pid = Integer.parseInt(tokens[0]);
                        // Matching lines are copied unchanged; the first CSV column must parse as
                        // an integer.
                        if (idSet.contains(pid)) {
                            bw.write(line);
                            bw.newLine();
                        }
                    }
                } catch (IOException exp) {
                    // A read error on one file is printed, and the remaining files are still
                    // processed.
                    exp.printStackTrace();
                }
            }
        } catch (IOException exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Returns count distinct integers drawn from 0 to pidNum-1. Repeats are simply redrawn, so
     * count must not exceed pidNum or the loop never ends; e.g. count 3 with pidNum 10 might yield
     * {2, 7, 9}.
     */
    protected static Set<Integer> makeIdSet(int count, int pidNum) {
        Set<Integer> idSet = new HashSet<>(count);

        Random random = new Random();

        while (idSet.size() < count) {
            idSet.add(random.nextInt(pidNum));
        }

        return idSet;
    }
}
