/*
 * Command-line entry that copies four required paths and an optional target file name into static
 * fields of TestDslMain, then runs it.
 */
package jp.co.allatia.stateengine.test;

/**
 * TestDsl実行エントラン(メイン)
 *
 */
public class TestDsl {

    /**
     * メインメソッド
     *
     * @param args 起動パラメータ
     */
    public static void main(String[] args) throws Exception{

        // Fewer than four arguments prints the expected usage and exits with status 9; arguments
        // past the fifth are ignored.
        if (args.length < 4) {
            System.out.println("起動パラメタ不正:  dslrootパス  testDslルートパス 結果格納パス ログファイルパス 実行Dslファイル名（オプション,例：persister\\日積算.dsl）");
            System.exit(9);
        }
        if (args.length >= 5) {
            TestDslMain.execTargetFile = args[4];
        }
        TestDslMain.dslFilePath = args[0];

        TestDslMain.testDslFilePath = args[1];

        TestDslMain.outputPath = args[2];

        TestDslMain.logfilepath = args[3];


        // TestDsl実行エントランコール
        TestDslMain main = new TestDslMain();
        main.main();

    }
}
