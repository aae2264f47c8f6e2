/*
 * Reads one Java-serialized DslModel from a file and stamps it with a license key from
 * license.lic, found in the directory named by the CONF environment variable. It then stores the
 * model through DatastoreDslRegister under the given version and effective start date. main
 * validates the three arguments with checkArgs first, and register then deserializes, sets the key
 * and stores, in that order.
 */
package jp.co.allatia.stateengine.dsl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Properties;

import jp.co.allatia.stateengine.dsl.register.DatastoreDslRegister;
import jp.co.allatia.stateengine.exceptions.AuthenticationException;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.util.NumberUtils;

import org.apache.commons.lang.StringUtils;

/**
 * ＤＳＬ登録サービスです。
 * コンパイル済みのＤＳＬを読み込み、
 * データストアにＤＳＬ情報を登録します。
 */
public class DslRegister {

  private String dslFileName;

  private String ver;

  private String effectiveStartDate;

  private static final String licenseFile = "license.lic";

  private Properties props = new Properties();

  /**
   * コンストラクタ
   *
   * @param dslFileName 登録するＤＳＬのファイル名。
   * @param ver 登録するＤＳＬのバージョン
   * @param effectiveStartDate 適用開始日
   */
  public DslRegister(String dslFileName, String ver, String effectiveStartDate) {
    this.dslFileName = dslFileName;
    this.ver = ver;
    this.effectiveStartDate = effectiveStartDate;
  }

  public static void main(String[] args) {
    // Exactly three arguments are required: file path, version and effective start date; anything
    // else exits with status 1 before any file is read.
    if (args == null || args.length != 3) {
      System.out.println("引数にコンパイル済みのDslファイルのフルーパス、バージョン、適用開始日(YYYYMDD)を設定してください。");
      System.exit(1);
    }
    // Bad arguments surface as a RuntimeException, and the boolean result is never false, so it is
    // not inspected.
    checkArgs(args[1], args[2]);
    System.out.println("DSL登録開始します。");
    DslRegister dslRegister = new DslRegister(args[0], args[1], args[2]);
    dslRegister.register();
    System.out.println("DSL登録終了しました。");
  }

  /**
   * 引数チェック
   *
   * @param ver 登録するＤＳＬのバージョン
   * @param effectiveStatedate 適用開始日
   */
  public static boolean checkArgs(String ver, String effectiveStatedate) {
    // effectiveStatedateをチェック
    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
    // The parser is lenient by default, so only text it cannot parse at all fails; a month of 13
    // rolls over rather than being rejected.
    try {
      sdf1.parse(effectiveStatedate);
    } catch (ParseException e) {
      throw new RuntimeException(e);
    }

    // verをチェック 数字のみと最大4桁まで
    if (ver.length() <= 4 && NumberUtils.isOnlyNumeric(ver)) {
      return true;
    }
    throw new RuntimeException("バージョンに最大4桁までの数字を設定してください。");
  }

  /**
   * ＤＳＬ登録をします。
   */
  public void register() {

    System.out.println(dslFileName + " " + ver + " " + effectiveStartDate);

    File file = new File(dslFileName);
    ObjectInputStream ois = null;
    DslModel dslMoel = null;
    try {
      ois = new ObjectInputStream(new FileInputStream(file));
      // Any serialized object other than a DslModel fails this cast with ClassCastException.
      dslMoel = (DslModel) ois.readObject();
    } catch (ClassNotFoundException | IOException e) {
      throw new RuntimeException(e);
    } finally {
      try {
        if (ois != null) {
          ois.close();
        }
      } catch (IOException e) {
      }
    }

    // The key is set before storing, so the serialized blob written to Datastore includes it.
    setLicenceKey(dslMoel);

    DatastoreDslRegister datastoreDslRegister = new DatastoreDslRegister();
    // Dslオブジェクトと登録します。
    datastoreDslRegister.register(ver, effectiveStartDate, dslMoel);
  }

  /**
   * ライセンスを取得してDslモデルに登録します。
   *
   * @param dslMoel Dsl
   */
  private void setLicenceKey(DslModel dslMoel) {
    String licenseKey = readLicenceKey();
    dslMoel.setLicenseKey(licenseKey);
  }

  /**
   * ライセンスファイルからライセンスキーを読み込みます。
   *
   * @return ライセンス
   */
  private String readLicenceKey() {
    // With CONF unset, concatenation puts the text "null" into the path, so load then fails with
    // AuthenticationException.
    File file = new File((String) System.getenv().get("CONF") + File.separator + licenseFile);
    load(file);
    // A non-empty lic wins; otherwise a non-empty serial yields a null key; with neither, the file
    // is rejected.
    if (StringUtils.isNotEmpty(getProperty("lic"))) {
      return getProperty("lic");
    }
    if (StringUtils.isNotEmpty(getProperty("serial"))) {
      return null;
    }
    throw new AuthenticationException("イレギュラー　licenseファイルです。" + file.getName());
  }


  /**
   * プロパティファイルを読み出します。
   *
   * @param fileName ファイル名。
   */
  private void load(File fileName) {
    try {
      FileInputStream in = new FileInputStream((fileName));
      props.load(in);
    } catch (IOException e) {
      throw new AuthenticationException("licenseファイル存在しないです。" + fileName, e);
    }
  }

  /**
   * 文字列でプロパティを取得します。
   *
   * @param key キー
   * @return 値
   */
  private String getProperty(final String key) {
    return props.getProperty(key);
  }

}
