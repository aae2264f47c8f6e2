/*
 * Compiles a directory of DSL files into a DslModel and writes it to a file with Java
 * serialization, either from the command line through main or from code. compile must run before
 * outputDslObj or the getters, because it is what fills dslModel and dslConfigSet. If outputDslObj
 * is called first, it serializes a null reference.
 */
package jp.co.allatia.stateengine.parser;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.List;

import jp.co.allatia.stateengine.builders.DslModelBuilder;
import jp.co.allatia.stateengine.builders.check.YamlSyntaxCheck;
import jp.co.allatia.stateengine.model.Definition.DslConfigSet;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.util.FileUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DslParser {
  private static final Logger log = LoggerFactory.getLogger(DslParser.class);
  
  private String dslRoot;
  private String outputFileName;
  private DslModel dslModel;
  private DslConfigSet dslConfigSet;

  /**
   * Dslパーサを生成する.
   *
   * @param dir Dslファイルを格納するフォルダ
   * @param outputFileName Dslパーサ後のファイル化フルパス
   */
  public DslParser(String dir, String outputFileName) {
    this.dslRoot = dir;
    this.outputFileName = outputFileName;
  }

  /**
   * ファイルに格納するフォルダ および Dslパーサ後のファイル化フルパスを設定.
   *
   * <p>呼び出し例
   * i.e.
   *       $ java -cp deploy_dir jp.co.allatia.stateengine.parser.DslParser dsl_root converted_output_file_path
   *
   * @param args DslRootのファイルパスとコンバート後ファイルパスを設定
   */
  public static void main(String[] args) {
    // The usage message is logged at debug level, so it may not appear before the process exits
    // with status 1.
    if (args == null || args.length != 2) {
      log.debug("引数にDslファイルを格納するフォルダ と Dslパーサ後の出力フォルダを設定してください。");
      System.exit(1);
    }

    DslParser dslParser = new DslParser(args[0], args[1]);
    try {
      // Any exception from compile or output is logged and the process exits with status 1
      // after a failed run.
      dslParser.parser();
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      System.exit(1);
    }
  }

  /**
   * Dslパーサ様FacadeMethod.
   *
   */
  public void parser() {
    // コンパイル
    compile();

    // コンパイル済のDslをファイルに出力
    outputDslObj();
  }

  /**
   * コンパイル.
   *
   */
  public void compile() {
    File dslRootPath = new File(dslRoot);
    // Replaces dslRoot with java.io.File's normalized form before the file walk and the builder
    // use it; for example "dsl//" becomes "dsl" on Unix-like systems.
    dslRoot = dslRootPath.getPath();
    List<File> listFile = Lists.newArrayList();
    FileUtils.getAllFileName(dslRoot, listFile);

    log.debug("Dslコンパイルします。");
    // Yamlファイル周辺のチェック
    YamlSyntaxCheck.checkYamlSyntax(listFile);

    // インスタンス作成と結合
    DslModelBuilder builder = new DslModelBuilder(listFile, dslRoot);
    dslModel = builder.build();
    // The config set is read from the same builder after build(), so both results come from one
    // pass.
    dslConfigSet = builder.getDslConfigSet();

    log.debug("Dslコンパイルしました。");
  }

  /**
   * 指定ファイルにEngineが扱えるオブジェクトを出力するメソッド.
   *
   */
  public void outputDslObj() {
    try {
      // Dsl出力
      FileOutputStream fos = new FileOutputStream(outputFileName);
      ObjectOutputStream objectOutputStream = new ObjectOutputStream(fos);
      objectOutputStream.writeObject(dslModel);
      objectOutputStream.close();
    } catch (IOException e) {
      // IOException, including NotSerializableException when the model graph is not serializable,
      // is rethrown unchecked; main catches it and exits with status 1.
      throw new RuntimeException(e);
    }

    log.debug("★コンパイル済のDSLを出力しました");
  }

  /**
   * Dslを返す.
   * 
   * @return Dsl
   */
  public DslModel getDslModel() {
    return dslModel;
  }

  /**
   * Dsl関連Configを返す.
   *  
   * @return Dsl関連Config集合
   */
  public DslConfigSet getDslConfigSet() {
    return dslConfigSet;
  }
}
