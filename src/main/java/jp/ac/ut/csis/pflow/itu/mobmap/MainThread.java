/*
 * Splits a tab-separated file into per-person groups and hands each group to a RunningThread,
 * which turns its rows into CSV lines. Groups are runs of equal first-column PID, so the input
 * must be ordered by PID for each person to form a single group. init opens one writer per thread,
 * output_0.csv up to output_(n-1).csv in the output directory. doMain assigns those writers
 * round-robin, so several RunningThreads share a writer, and close closes them. The arguments are
 * the thread count, the input file and the output directory.
 */
package jp.ac.ut.csis.pflow.itu.mobmap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ut.csis.pflow.thread.AMainThread;

import org.apache.commons.lang.text.StrTokenizer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * パーソンの行動パターンを定常、移動(自動車)、移動(徒歩)にカテゴリ分けする
 */
public class MainThread extends AMainThread {

    /**
     * ログ出力
     */
    private static final Logger LOGGER = LogManager.getLogger(MainThread.class);

    /**
     * 入力ファイル
     */
    private File _inputFile;

    /**
     * 出力ディレクトリ
     */
    private File _outputDir;

    /**
     * スレッドごとの書き出しクラス
     */
    private List<BufferedWriter> _writers;

    /**
     * メインメソッド
     *
     * @param args コマンドライン引数
     */
    public static void main(String[] args) {
        // コマンドライン引数の受取
        int threadNum = Integer.parseInt(args[0]);
        File inputFile = new File(args[1]);
        File outputDir = new File(args[2]);

        new MainThread(threadNum, inputFile, outputDir).invoke();
    }

    /**
     * コンストラクタ
     *
     * @param threadNum スレッド数
     * @param inputFile 入力ファイル
     * @param outputDir 出力ディレクトリ
     */
    public MainThread(int threadNum, File inputFile, File outputDir) {
        super(threadNum); // 基本クラスにスレッド数を渡す

        // 引数を保存
        _inputFile = inputFile;
        _outputDir = outputDir;
    }

    /**
     * 実行処理部分
     */
    @Override
    public void doMain() {
        try (BufferedReader br = new BufferedReader(new FileReader(_inputFile))) {
            String line = null;

            String prev = null;
            List<String[]> list = new ArrayList<>();

            // uid numbers the groups from 1 in input order and replaces the PID in the output; idx
            // cycles over the writers.
            int uid = 1;
            int idx = 0;
            while ((line = br.readLine()) != null) {
                StrTokenizer tokenizer = StrTokenizer.getTSVInstance(line);
                String[] tokens = tokenizer.getTokenArray();

                String pid = tokens[0];

                // The first row only starts a list; a group is emitted when the PID changes, and
                // the current row then starts the next group.
                if (prev == null) {
                    list = new ArrayList<>();
                } else if (!prev.equals(pid)) {
                    // For example, with 2 threads and PIDs a, a, b, c: a gets uid 1 and writer 0,
                    // b gets uid 2 and writer 1, and c, appended after the loop, gets uid 3 and
                    // writer 0.
                    append(new RunningThread(this, uid++, list, _writers.get(idx++)));

                    if (idx == getThreadNum()) idx = 0;

                    list = new ArrayList<>();
                }

                list.add(tokens);
                prev = pid;
            }
            // The last group is appended after the loop; on an empty file this is one empty list
            // with uid 1.
            append(new RunningThread(this, uid, list, _writers.get(idx)));

            // terminate is called only after every group has been appended.
            terminate();
        } catch (IOException exp) {
            LOGGER.error("fail to run::", exp);
            throw new UncheckedIOException(exp);
        }
    }

    /**
     * 初期化処理(オーバーライド)
     */
    @Override
    public void init() {
        super.init();

        try {
            int threadNum = getThreadNum();
            _writers = new ArrayList<>(threadNum);
            // _writers must be filled here before doMain runs, since doMain indexes into it.
            for (int i = 0; i < threadNum; i++)
                _writers.add(new BufferedWriter(new FileWriter(new File(_outputDir, String.format("output_%s.csv", i)))));
        } catch (IOException exp) {
            LOGGER.error("fail to open File", exp);
            throw new UncheckedIOException(exp);
        }
    }

    /**
     * 終了時処理(オーバーライド)
     */
    @Override
    public void close() {
        try {
            int threadNum = getThreadNum();
            for (int i = 0; i < threadNum; i++) {
                _writers.get(i).close();
            }
        } catch (IOException exp) {
            LOGGER.error("fail to open File", exp);
        }

        // The base close runs after the writers, even when closing one of them threw.
        super.close();
    }
}
