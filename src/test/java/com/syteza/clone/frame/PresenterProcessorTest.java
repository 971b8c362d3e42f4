/*
 * Runs the annotation processor over a one-interface source written to a temporary folder and
 * checks the presenter source it emits. The test writes an interface marked with ViewController
 * and runs the system Java compiler in processing-only mode, with generated sources sent to an
 * output folder. It then reads the emitted file and checks its class header, its constructor and
 * the two forwarding methods.
 */
package com.syteza.clone.frame;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

public class PresenterProcessorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesAbstractPresenterForViewController() throws Exception {
        File src = tmp.newFolder("src", "demo");
        File out = tmp.newFolder("out");
        File view = new File(src, "IShowView.java");
        // The interface has one method with parameters and one without, so the checks cover both
        // kinds of argument list; show(String title, int count) must forward as
        // view.show(title,count).
        Files.write(view.toPath(), ("package demo;\n@com.syteza.clone.frame.ViewController\n"
                + "public interface IShowView {\n  void show(String title, int count);\n  void clear();\n}\n")
                .getBytes(StandardCharsets.UTF_8));

        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager files = compiler.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            // -proc:only runs annotation processing without compiling classes, -s sends generated
            // sources into out, and the classpath is the location holding PresenterProcessor so
            // the annotation type resolves. The listener drops every diagnostic, so a processor
            // failure shows up only as a missing file below.
            JavaCompiler.CompilationTask task = compiler.getTask(null, files, diagnostic -> { },
                    Arrays.asList("-proc:only", "-s", out.getPath(), "-classpath",
                            new File(PresenterProcessor.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath()),
                    null, files.getJavaFileObjects(view));
            // Setting the processor list explicitly makes only this processor run, instead of
            // whatever discovery would find.
            task.setProcessors(Collections.singletonList(new PresenterProcessor()));
            task.call(); // writes the source in its first round; the mvp base classes are not on this path
        }

        // The expected file sits under the package folder demo and is named AbstractShowPresenter
        // for IShowView; if it is not written, this read throws and the test fails.
        String generated = new String(Files.readAllBytes(new File(out, "demo/AbstractShowPresenter.java").toPath()),
                StandardCharsets.UTF_8);
        // Passing the generated text as the message prints the whole source when a check fails.
        assertTrue(generated, generated.contains(
                "public abstract class AbstractShowPresenter extends BasePresenter<IShowView>"));
        assertTrue(generated, generated.contains("public AbstractShowPresenter(BaseActivity context, IShowView... views)"));
        assertTrue(generated, generated.contains("public void show(String title, int count)"));
        // Each forwarded call is expected wrapped in callbackUI and forEach over the views, with
        // the arguments joined without spaces.
        assertTrue(generated, generated.contains("callbackUI(()->forEach(view -> view.show(title,count)))"));
        assertTrue(generated, generated.contains("callbackUI(()->forEach(view -> view.clear()))"));
    }
}
