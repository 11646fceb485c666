/*
 * Tests for Flowe, which reads Java source and prints one line for each class, constructor, method
 * and control-flow element, indented four spaces for each level it sits inside. Before each test,
 * the static deepest-depth record is reset and output goes to an in-memory buffer. The tests
 * expect later Flowe instances and main to write to that buffer too. main takes a file path and
 * prints the tree, a blank line and a summary, while go reads a stream and prints only the tree.
 */
package uk.co.zenrivel.flowe;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FloweTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A fresh buffer for each test, because JUnit builds a new instance for every test method, so
     * output never carries over between tests.
     */
    private ByteArrayOutputStream output = new ByteArrayOutputStream();

    @Before
    public void startAsAFreshRun() throws Exception {
        // the program runs once per JVM, so each test starts from the depth a new run has
        Field deepest = Flowe.class.getDeclaredField("currentDeepestIndent");
        deepest.setAccessible(true);
        deepest.setInt(null, 0);
        new Flowe().setOutputStream(new PrintStream(output, true, "UTF-8"));
    }

    @Test
    public void commandLinePrintsTreeThenSummary() throws Exception {
        File source = folder.newFile("Some.java");
        Files.write(source.toPath(), ("class Some {\n"
                + "    int m(int a) {\n"
                + "        if (a > 0) {\n"
                + "            return a > 1 ? 1 : 0;\n"
                + "        }\n"
                + "        return 0;\n"
                + "    }\n"
                + "}\n").getBytes(StandardCharsets.UTF_8));

        Flowe.main(new String[] { source.getPath() });

        // The deepest level is the ternary's indent of 16 spaces divided by four, giving 4 with
        // class at level 0, and this depth is labelled dubious.
        assertEquals(Arrays.asList(
                "class",
                "    method",
                "        if",
                "            return",
                "                ternary",
                "        return",
                "",
                "File:              " + source.getPath(),
                "Deepest nesting:   4 levels",
                "Dijkstra would be: dubious"), lines());
    }

    @Test
    public void goPrintsOnlyTheTreeToTheStreamSet() throws Exception {
        // go prints no blank line or summary, and a constructor is labelled constructor, not
        // method.
        new Flowe().go(new ByteArrayInputStream(
                "class A { A() { while (true) { break; } } }".getBytes(StandardCharsets.UTF_8)));

        assertEquals(Arrays.asList("class", "    constructor", "        while", "            break"), lines());
    }

    @Test
    public void followingClausesStandAtTheirStatementsLevelAndCasesOneDeeper() throws Exception {
        new Flowe().go(new ByteArrayInputStream(("class A { void m(int a) {\n"
                + "    if (a == 0) { continue; } else { throw e; }\n"
                + "    try { return; } catch (Exception e) { break; } finally { do { } while (true); }\n"
                + "    switch (a) { case 1: return; default: break; }\n"
                + "} }").getBytes(StandardCharsets.UTF_8)));

        // else, catch and finally align with their opening statement, each case sits one level
        // below switch with its body one further, and a do-while with an empty body prints only
        // do.
        assertEquals(Arrays.asList(
                "class",
                "    method",
                "        if",
                "            continue",
                "        else",
                "            throw",
                "        try",
                "            return",
                "        catch",
                "            break",
                "        finally",
                "            do",
                "        switch",
                "            case",
                "                return",
                "            case",
                "                break"), lines());
    }

    @Test
    public void nestingDeeperThanSevenLevelsMakesDijkstraSuicidal() throws Exception {
        File source = folder.newFile("Deep.java");
        Files.write(source.toPath(), ("class Deep { void m() {\n"
                + "    if (a) { if (b) { if (c) { if (d) { if (e) { for (;;) { return; } } } } } }\n"
                + "} }").getBytes(StandardCharsets.UTF_8));

        Flowe.main(new String[] { source.getPath() });

        List<String> lines = lines();
        // The summary is read from the end because the tree's length comes first; class 0, method
        // 1, five ifs 2 to 6, for 7 and return 8 make 8 levels.
        assertEquals("Deepest nesting:   8 levels", lines.get(lines.size() - 2));
        assertEquals("Dijkstra would be: suicidal", lines.get(lines.size() - 1));
    }

    private List<String> lines() throws Exception {
        // \R matches any line break, so the split works whatever separator the PrintStream used;
        // split drops trailing empty strings.
        return Arrays.asList(output.toString("UTF-8").split("\\R"));
    }
}
