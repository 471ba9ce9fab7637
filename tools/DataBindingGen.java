// Faz o que o plugin Android faria no data binding: layouts sem <layout> para o aapt, layout-info
// para o processador de anotações e as classes base (FragmentLiveBinding). Argumentos: res e saída.
import android.databinding.tool.BaseDataBinder;
import android.databinding.tool.LayoutXmlProcessor;
import android.databinding.tool.store.LayoutInfoInput;
import android.databinding.tool.writer.JavaFileWriter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Runs the data binding layout processor over the resource folder in the first argument and writes
 * everything into the output folder in the second argument: layouts go to res, layout-info files
 * go to layout-info, and the Java base classes that BaseDataBinder generates go to src. One writer
 * object receives every generated source file.
 */
public class DataBindingGen {

    public static void main(String[] args) throws Exception {
        String pkg = "br.com.fenvitia.jshtv";
        File out = new File(args[1]).getAbsoluteFile();
        JavaFileWriter writer = new JavaFileWriter() {
            @Override
            public void writeToFile(String canonicalName, String contents) {
                // A canonical name such as a.b.C becomes src/a/b/C.java under the output folder,
                // and any missing directories are created. The overridden method declares no
                // checked exceptions, so failures are rethrown as unchecked ones.
                Path path = out.toPath().resolve("src/" + canonicalName.replace('.', '/') + ".java");
                try {
                    Files.createDirectories(path.getParent());
                    Files.writeString(path, contents);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            // Delete requests are ignored, so files left by an earlier run stay in the output
            // folder.
            @Override
            public void deleteFile(String canonicalName) {
            }
        };
        LayoutXmlProcessor processor = new LayoutXmlProcessor(pkg, writer, file -> file, true);
        processor.processResources(new LayoutXmlProcessor.ResourceInput(false, new File(args[0]).getAbsoluteFile(),
                new File(out, "res")), false, true);
        File info = new File(out, "layout-info");
        // BaseDataBinder below reads this same folder, so the layout-info files have to be written
        // before generateAll runs.
        processor.writeLayoutInfoFiles(info);
        new BaseDataBinder(new LayoutInfoInput(new LayoutInfoInput.Args(List.of(), List.of(), info, List.of(),
                new File(out, "class-log"), new File(out, "log"), pkg, false, new File(out, "v1"), true, false, true)),
                (modulePackage, layout) -> pkg).generateAll(writer);
    }
}
