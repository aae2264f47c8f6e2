/*
 * Collects .dsl files by walking a folder tree depth-first, and splits file names into a base name
 * and an extension. The walk sorts each folder's entries by name before descending, so the list
 * order is stable between runs. Both extension helpers share one rule: only a dot after the last
 * slash or backslash counts.
 */
package jp.co.allatia.stateengine.util;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * DSLファイル用のファイルユーティリティ.
 */
public final class FileUtils {

    /** DSLファイルの拡張子 */
    private static final String DSL_EXTENSION = ".dsl";

    private FileUtils() {
    }

    /**
     * 指定フォルダ配下を再帰的に探し、拡張子「.dsl」のファイルをリストに追加する。
     * <p>
     * 実行ごとに同じ順序となるよう、各フォルダ内は名前順に辿る。存在しないパスの場合は何も追加しない。
     *
     * @param path     探索するフォルダ（ファイルも可）
     * @param fileList 結果を追加するリスト
     */
    public static void getAllFileName(String path, List<File> fileList) {
        collect(new File(path), fileList);
    }

    private static void collect(File file, List<File> fileList) {
        if (file.isFile()) {
            // The comparison is case-sensitive, so a file named X.DSL yields ".DSL" and is not
            // collected.
            if (DSL_EXTENSION.equals(getExtensionName(file.getName()))) {
                fileList.add(file);
            }
            return;
        }
        File[] children = file.listFiles();
        // listFiles gives null for a path that does not exist or cannot be listed, so such a path
        // adds nothing.
        if (children == null) {
            return;
        }
        Arrays.sort(children, Comparator.comparing(File::getName));
        for (File child : children) {
            collect(child, fileList);
        }
    }

    /**
     * ファイル名の拡張子をドット付きで返す（例：「a/b.dsl」は「.dsl」）。拡張子が無い場合は空文字。
     */
    public static String getExtensionName(String fileName) {
        int dot = extensionIndex(fileName);
        return dot < 0 ? "" : fileName.substring(dot);
    }

    /**
     * 拡張子を除いたファイル名を返す（例：「a/b.dsl」は「a/b」）。拡張子が無い場合はそのまま返す。
     */
    public static String getFileNameNoEx(String fileName) {
        int dot = extensionIndex(fileName);
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }

    /**
     * 最後の区切り文字より後ろにある最後のドットの位置。無ければ-1。
     */
    private static int extensionIndex(String fileName) {
        int dot = fileName.lastIndexOf('.');
        int sep = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        // Example: for "dir.v2/readme" dot is 3 and sep is 6, so -1 is returned and there is no
        // extension; for "a/b.dsl" dot 3 is greater than sep 1.
        return dot > sep ? dot : -1;
    }
}
