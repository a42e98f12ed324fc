/*
 * Runs a small program against one workspace named "example": it sets global a, defines and prints
 * a procedure, calls it from Java, evaluates an expression, and reads a typed line. The writer and
 * reader are registered before the workspace is created.
 */
import com.calbevex.gaussApi5_0.Gauss;
import com.calbevex.gaussApi5_0.GaussMatrix;
import com.calbevex.gaussApi5_0.GaussReader;
import com.calbevex.gaussApi5_0.GaussWorkspace;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * Drives the engine from Java: run with target/ as the working directory (see README.md).
 */
public class Example {
    public static void main(String[] args) {
        GaussWorkspace.addOutputWriter(new PrintWriter(System.out));
        GaussWorkspace.setGaussReader(new GaussReader(new InputStreamReader(System.in)));
        GaussWorkspace ws = new GaussWorkspace("example");
        try {
            ws.setGlobal("a", new GaussMatrix(new double[][] {{1, 2}, {3, 4}}));
            // scaled multiplies by a scalar element-wise and adds one, so scaled(a, 10) prints
            // {{11, 21}, {31, 41}}.
            ws.run("proc (1) = scaled(m, k); retp(m * k + 1); endp; print scaled(a, 10);");
            Object[] called = ws.call("scaled", new Object[] {ws.getGlobal("a"), new GaussMatrix(0.5)});
            System.out.println("call scaled(a, 0.5):" + called[0]);
            // With two matrices '*' is the matrix product, giving {{7, 10}, {15, 22}}.
            Object[] product = ws.execute("a * a");
            System.out.println("execute a * a:" + product[0]);
            System.out.println("Type a line:");
            ws.run("line = cons; print \"You typed: \" $+ line;");
        } finally {
            // The workspace is disposed first, then the engine is shut down, even when a step
            // above throws.
            ws.dispose();
            Gauss.shutdown();
        }
    }
}
