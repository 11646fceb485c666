/*
 * Parses one Java source file with JavaParser and prints an indented outline of its types, methods
 * and flow-control statements, one keyword per line, followed by a summary of the deepest nesting
 * reached. The visitor carries the current depth as its Integer argument: each handled node prints
 * its keyword at that depth and visits its children one level deeper. The depth maximum, the
 * reaction table and the output stream are static, so they are shared by every Flowe instance and
 * by every call to go. main runs go before printSummary because the summary reads the maximum that
 * indent records while printing.
 */
package uk.co.zenrivel.flowe;

import japa.parser.JavaParser;
import japa.parser.ParseException;
import japa.parser.ast.CompilationUnit;
import japa.parser.ast.body.ClassOrInterfaceDeclaration;
import japa.parser.ast.body.ConstructorDeclaration;
import japa.parser.ast.body.EnumDeclaration;
import japa.parser.ast.body.MethodDeclaration;
import japa.parser.ast.expr.ConditionalExpr;
import japa.parser.ast.stmt.BreakStmt;
import japa.parser.ast.stmt.CatchClause;
import japa.parser.ast.stmt.ContinueStmt;
import japa.parser.ast.stmt.DoStmt;
import japa.parser.ast.stmt.ForStmt;
import japa.parser.ast.stmt.ForeachStmt;
import japa.parser.ast.stmt.IfStmt;
import japa.parser.ast.stmt.ReturnStmt;
import japa.parser.ast.stmt.SwitchEntryStmt;
import japa.parser.ast.stmt.SwitchStmt;
import japa.parser.ast.stmt.SynchronizedStmt;
import japa.parser.ast.stmt.ThrowStmt;
import japa.parser.ast.stmt.TryStmt;
import japa.parser.ast.stmt.WhileStmt;
import japa.parser.ast.visitor.VoidVisitorAdapter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class Flowe {
    public static final String INDENT = "    ";

    /**
     * Highest depth ever passed to indent. It is updated only as a side effect of printing and
     * never reset, so it covers all parsing done in the JVM.
     */
    private static int currentDeepestIndent = 0;
    /**
     * Maps a maximum depth from 0 to 7 to a phrase; deeper values fall through to the default in
     * getDijkstraReaction.
     */
    private static Map<Integer, String> dijkstrasReactions = new HashMap<Integer, String>();
    private static PrintStream outputStream = System.out;

    static {
        dijkstrasReactions.put(0, "delighted at your lack of code!");
        dijkstrasReactions.put(1, "confused");
        dijkstrasReactions.put(2, "rather pleased");
        dijkstrasReactions.put(3, "delighted");
        dijkstrasReactions.put(4, "dubious");
        dijkstrasReactions.put(5, "concerned");
        dijkstrasReactions.put(6, "pretty annoyed");
        dijkstrasReactions.put(7, "furious");
    }

    public static void main(String[] args) throws IOException, ParseException {
        if (args.length == 0) {
            System.out.println("You need to give me a java source file as input!");
            // Exits with status 0 after the message, so no parsing or summary happens.
            System.exit(0);
        }
        String filename = args[0];
        FileInputStream in = null;
        try {
            in = new FileInputStream(filename);
            new Flowe().go(in);
            // Reached only if go returns normally; a ParseException skips the summary, while the
            // finally block still runs.
            printSummary(filename);
        } finally {
            // closeQuietly accepts null, which covers the case where the FileInputStream
            // constructor threw before in was assigned.
            IOUtils.closeQuietly(in);
        }
    }

    public void setOutputStream(PrintStream outputStream) {
        // Writes a static field, so the new stream applies to every instance and to printSummary.
        Flowe.outputStream = outputStream;
    }

    public void go(InputStream in) throws IOException, ParseException {
        CompilationUnit cu = JavaParser.parse(in);
        // Starting at depth 0 prints top-level types without indent and their members at depth 1.
        new FlowControlVisitor().visit(cu, 0);
    }

    private static void printSummary(String filename) {
        outputStream.println();
        outputStream.println("File:              " + filename);
        outputStream.println("Deepest nesting:   " + currentDeepestIndent + " levels");
        outputStream.println("Dijkstra would be: " + getDijkstraReaction(currentDeepestIndent));
    }

    private static String getDijkstraReaction(int maxDepth) {
        // Example: class (0), method (1), if (2), for (3) gives a maximum of 3, which maps to
        // "delighted".
        String reaction = dijkstrasReactions.get(maxDepth);
        if (reaction == null) {
            // anything deeper than the known levels
            reaction = "suicidal";
        }
        return reaction;
    }

    private static String indent(int size) {
        String indent = "";
        for (int i = 0; i < size; i++) {
            indent += INDENT;
        }
        // Recording the maximum here ties the statistic to printed lines only; blocks and other
        // nodes the visitor does not print never raise it.
        currentDeepestIndent = Math.max(currentDeepestIndent, size);
        return indent;
    }

    private static class FlowControlVisitor extends VoidVisitorAdapter<Integer> {
        private void printOpen(String type, int indent) {
            outputStream.println(indent(indent) + type);
        }

        @Override
        public void visit(MethodDeclaration n, Integer arg) {
            printOpen("method", arg);
            super.visit(n, arg + 1);
        }

        @Override
        public void visit(ClassOrInterfaceDeclaration n, Integer arg) {
            printOpen("class", arg);
            super.visit(n, arg + 1);
        }

        @Override
        public void visit(TryStmt n, Integer arg) {
            printOpen("try", arg);
            // The try block is visited directly rather than through super so that catch and
            // finally can print at the same depth as try.
            n.getTryBlock().accept(this, arg + 1);
            // The null check covers a try that has no catch clauses.
            if (n.getCatchs() != null) {
                for (CatchClause catchClause : n.getCatchs()) {
                    printOpen("catch", arg);
                    catchClause.accept(this, arg + 1);
                }
            }
            if (n.getFinallyBlock() != null) {
                printOpen("finally", arg);
                n.getFinallyBlock().accept(this, arg + 1);
            }
        }

        @Override
        public void visit(IfStmt n, Integer arg) {
            printOpen("if", arg);
            n.getThenStmt().accept(this, arg + 1);
            if (n.getElseStmt() != null) {
                // else prints at the if's depth, but the else statement is visited at arg+1, so
                // each else-if in a chain nests one level deeper than the one before.
                printOpen("else", arg);
                n.getElseStmt().accept(this, arg + 1);
            }
        }

        @Override
        public void visit(ForeachStmt n, Integer arg) {
            printOpen("foreach", arg);
            super.visit(n, arg+1);
        }

        @Override
        public void visit(ForStmt n, Integer arg) {
            printOpen("for", arg);
            super.visit(n, arg+1);
        }

        @Override
        public void visit(SwitchStmt n, Integer arg) {
            printOpen("switch", arg);
            // The null check covers a switch with no entries.
            if (n.getEntries() != null) {
                for (SwitchEntryStmt caseStmt : n.getEntries()) {
                    // Case labels sit one level under switch and their statements two levels
                    // under, so a switch adds two to the depth; the selector expression is never
                    // visited.
                    printOpen("case", arg+1);
                    caseStmt.accept(this, arg+2);
                }
            }
        }

        @Override
        public void visit(ConditionalExpr n, Integer arg) {
            // A ternary counts as a level even though it is an expression, so one inside a return
            // prints beneath the return line.
            printOpen("ternary", arg);
            super.visit(n, arg+1);
        }

        @Override
        public void visit(DoStmt n, Integer arg) {
            printOpen("do", arg);
            super.visit(n, arg+1);
        }

        @Override
        public void visit(ConstructorDeclaration n, Integer arg) {
            printOpen("constructor", arg);
            super.visit(n, arg+1);
        }

        @Override
        public void visit(BreakStmt n, Integer arg) {
            // break, continue, return and throw print as single lines but still visit their
            // children at depth plus one, which is how a ternary in a returned expression is
            // reached.
            printOpen("break", arg);
            super.visit(n, arg+1);
        }

        @Override
        public void visit(ContinueStmt n, Integer arg) {
            printOpen("continue", arg);
            super.visit(n, arg+1);
        }

        @Override
        public void visit(EnumDeclaration n, Integer arg) {
            printOpen("enum", arg);
            super.visit(n, arg+1);
        }

        @Override
        public void visit(ReturnStmt n, Integer arg) {
            printOpen("return", arg);
            super.visit(n, arg+1);
        }

        @Override
        public void visit(SynchronizedStmt n, Integer arg) {
            printOpen("synchronized", arg);
            super.visit(n, arg+1);
        }

        @Override
        public void visit(ThrowStmt n, Integer arg) {
            printOpen("throw", arg);
            super.visit(n, arg+1);
        }

        @Override
        public void visit(WhileStmt n, Integer arg) {
            printOpen("while", arg);
            super.visit(n, arg+1);
        }
    }
}
