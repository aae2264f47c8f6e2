/*
 * Lists the classes of a package and its subpackages by scanning every classpath directory and jar
 * that contains the package path, then loads them without running static initializers. It also
 * collects annotated methods or fields across a class hierarchy, ordered from the top superclass
 * down.
 */
package jp.co.allatia.stateengine.util;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * クラス検索ユーティリティ.
 */
public final class ClassUtil {

    private static final String CLASS_SUFFIX = ".class";

    private ClassUtil() {
    }

    /**
     * 指定パッケージ（サブパッケージを含む）のクラスを、フォルダとjarの両方からクラスパス上で探す。
     * <p>
     * クラスは初期化せずに読み込む。
     *
     * @param packageName パッケージ名（例：jp.co.allatia.stateengine.function）
     * @return 見つかったクラス
     */
    public static List<Class<?>> getClasses(String packageName) throws ClassNotFoundException, IOException {
        String pkg = packageName.trim();
        String path = pkg.replace('.', '/');
        // The thread's context loader is preferred, so lookups follow whatever loader the current
        // thread has installed; this class's own loader is the fallback.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ClassUtil.class.getClassLoader();
        }
        // 同じパッケージが複数の場所にあっても、同じクラスは一度だけ返す
        Set<String> names = new LinkedHashSet<>();
        // getResources returns each classpath root that holds the package folder, so split
        // packages are all scanned.
        Enumeration<URL> urls = loader.getResources(path);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            // Only file and jar URLs are scanned; other protocols are skipped without error.
            if ("file".equals(url.getProtocol())) {
                try {
                    findInDirectory(new File(url.toURI()), pkg, names);
                } catch (URISyntaxException e) {
                    throw new IOException(e);
                }
            } else if ("jar".equals(url.getProtocol())) {
                findInJar(url, path, names);
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            // initialize=false keeps static initializers from running; a name that cannot be
            // loaded fails the whole call with ClassNotFoundException.
            classes.add(Class.forName(name, false, loader));
        }
        return classes;
    }

    private static void findInDirectory(File dir, String pkg, Set<String> names) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        // Sorting by name gives a stable order within each folder.
        Arrays.sort(files, Comparator.comparing(File::getName));
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                // A subfolder extends the package name, for example "sub" under "a.b" becomes
                // "a.b.sub".
                findInDirectory(file, pkg + "." + name, names);
            } else if (isClassFile(name)) {
                // "Foo.class" becomes "a.b.Foo", and nested "Foo$Bar.class" becomes "a.b.Foo$Bar",
                // the binary name Class.forName accepts.
                names.add(pkg + "." + name.substring(0, name.length() - CLASS_SUFFIX.length()));
            }
        }
    }

    private static void findInJar(URL url, String path, Set<String> names) throws IOException {
        URLConnection connection = url.openConnection();
        // キャッシュされたJarFileを閉じないよう、キャッシュを使わずに開く
        connection.setUseCaches(false);
        // Closing the uncached JarFile here releases it without affecting cached ones.
        try (JarFile jar = ((JarURLConnection) connection).getJarFile()) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                // Requiring path plus "/" excludes sibling packages such as "a/bc" while still
                // taking subpackages, for example "a/b/c/D.class" becomes "a.b.c.D".
                if (name.startsWith(path + "/") && isClassFile(name.substring(name.lastIndexOf('/') + 1))) {
                    names.add(name.substring(0, name.length() - CLASS_SUFFIX.length()).replace('/', '.'));
                }
            }
        }
    }

    private static boolean isClassFile(String fileName) {
        // package-info and module-info are skipped because they are not ordinary classes to load.
        return fileName.endsWith(CLASS_SUFFIX) && !fileName.equals("package-info.class")
                && !fileName.equals("module-info.class");
    }

    /**
     * クラスのアノテーションを返す。無い場合はnull。
     */
    public static <A extends Annotation> A getAnnotation(Class<?> clazz, Class<A> annotationClass) {
        // Class.getAnnotation also finds @Inherited annotations from superclasses.
        return clazz.getAnnotation(annotationClass);
    }

    /**
     * 指定アノテーションの付いたメソッド（private、親クラスのものを含む）を、親クラスから順に返す。
     */
    public static List<Method> getAnnotatedMethods(Class<?> clazz, Class<? extends Annotation> annotationClass) {
        List<Method> ret = new ArrayList<>();
        for (Class<?> c : hierarchy(clazz)) {
            // getDeclaredMethods is used level by level so private methods of superclasses are
            // included; a method overridden and annotated at two levels appears twice, superclass
            // first.
            for (Method m : c.getDeclaredMethods()) {
                if (m.isAnnotationPresent(annotationClass)) {
                    ret.add(m);
                }
            }
        }
        return ret;
    }

    /**
     * 指定アノテーションの付いたフィールド（private、親クラスのものを含む）を、親クラスから順に返す。
     */
    public static List<Field> getAnnotatedFields(Class<?> clazz, Class<? extends Annotation> annotationClass) {
        List<Field> ret = new ArrayList<>();
        for (Class<?> c : hierarchy(clazz)) {
            // Fields are gathered the same way, so a private annotated field of a superclass is
            // included and precedes the subclass's fields.
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(annotationClass)) {
                    ret.add(f);
                }
            }
        }
        return ret;
    }

    /**
     * 親クラスから順のクラス階層（Objectを除く）。呼び出し元はマップに順に登録するので、子クラスの定義が後勝ちとなる。
     */
    private static List<Class<?>> hierarchy(Class<?> clazz) {
        LinkedList<Class<?>> list = new LinkedList<>();
        // Walking up with addFirst puts the top superclass first; interfaces are not included, and
        // a null class gives an empty list.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            list.addFirst(c);
        }
        return list;
    }
}
