/*
 * Prints each distinct value of the first tab-separated column of the file named by the first
 * argument, one per line. The order follows HashSet iteration, not input order.
 */
package jp.ac.ut.csis.pflow.itu.mobmap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.text.StrTokenizer;

/**
 * 入力ファイル(TSV)の先頭列のPIDを重複なしで出力する
 */
public class CountPid {
  public static void main(String[] args) {
    File inputFile = new File(args[0]);

    try (BufferedReader br = new BufferedReader(new FileReader(inputFile))) {
      Set<String> set = new HashSet<>();

      String line = null;
      while ((line = br.readLine()) != null) {
        StrTokenizer tokenizer = StrTokenizer.getTSVInstance(line);
        String[] tokens = tokenizer.getTokenArray();

        // Duplicates collapse in the set, so each PID prints once however many rows it has.
        set.add(tokens[0]);
      }

      for (String pid : set)
        System.out.println(pid);
    } catch (IOException exp) {
      exp.printStackTrace();
    }
  }
}
