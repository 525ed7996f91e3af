/*
 * Captures what TestTreeSet.main prints, restoring System.out in finally, and drops carriage
 * returns so the expected text also matches Windows line endings.
 */
package jp.ac.ut.csis.pflow.turkcell.hive.udf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** the demo prints the lists sorted, the duplicate once */
class TestTreeSetTest {

	@Test
	void main() {
		PrintStream org = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			TestTreeSet.main(new String[0]);
		} finally {
			System.setOut(org);
		}
		assertEquals("[1, hoge]\n[2, hoge]\n[3, hoge]\n", buf.toString().replace("\r", ""));
	}
}
