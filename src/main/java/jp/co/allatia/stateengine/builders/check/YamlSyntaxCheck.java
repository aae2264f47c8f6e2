/*
 * Checks DSL YAML files before the model is built: it parses language.conf from
 * DslModelBuilder.confPath, then, for each listed file, runs a line-based duplicate-key scan and
 * parses the file. It stops at the first failure by throwing DslParserException. The parser allows
 * duplicate keys, so only the line scan reports them.
 */
package jp.co.allatia.stateengine.builders.check;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import jp.co.allatia.stateengine.builders.DslModelBuilder;
import jp.co.allatia.stateengine.exceptions.DslParserException;
import jp.co.allatia.stateengine.util.DslStringUtils;

import org.apache.commons.lang.StringUtils;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlSyntaxCheck {

	private YamlSyntaxCheck() {
	}

	// language.confと各ファイルのyaml構文、重複keyのチェック
	public static void checkYamlSyntax(List<File> listFile) {
		LoaderOptions loadOptions = new LoaderOptions();
		// Parsing would otherwise reject repeated keys; the scan below reports them with the file
		// name and key instead.
		loadOptions.setAllowDuplicateKeys(true);
		Yaml yaml = new Yaml(loadOptions);
		try {
			yaml.load(new InputStreamReader(new FileInputStream(new File(DslModelBuilder.confPath + File.separator + "language.conf")), "UTF-8"));
		} catch (UnsupportedEncodingException | FileNotFoundException e) {
			throw new DslParserException("language.conf ロード失敗しました", e);
		} catch (YAMLException e) {
			throw new DslParserException("language.conf ロード失敗しました。", e);
		}

		for (File file : listFile) {

			// The scan runs before the parse, so a file with both a repeated key and a syntax
			// error reports the repeated key.
			checkYamlDuplicateKeys(file);

			try {
				yaml.load(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			} catch (UnsupportedEncodingException | FileNotFoundException e) {
				throw new DslParserException(file.getAbsolutePath() + "ロード失敗しました", e);
			} catch (YAMLException e) {
				throw new DslParserException(file.getAbsolutePath() + "ロード失敗しました。", e);
			}
		}
	}

	public static void checkYamlDuplicateKeys(File fileName) {
		BufferedReader read = null;
		try {
			read = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)));
			String temp = read.readLine();
			List<String> list = new ArrayList<String>();
			while (temp != null) {
				// Only non-empty, non-comment lines starting without a space count. The whole
				// trimmed line, value included, is compared, so "state: a" twice is flagged but
				// "state: a" and "state: b" are not.
				if (StringUtils.isNotEmpty(temp) && !temp.startsWith(" ") && !temp.trim().startsWith("#")) {
					String key = DslStringUtils.replaceMultiSpaceToOne(temp.substring(0, temp.length())).trim();
					if (list.contains(key)) {
						throw new DslParserException("「" + fileName.getName() + "」においてduplicate key: 「" + key + "」が定義されています。");
					} else {
						list.add(key);
					}
				}
				temp = read.readLine();
			}
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			// A close error is swallowed so it cannot replace an exception already being thrown.
			try {
				if (read != null) {
					read.close();
				}
			} catch (IOException e) {
				// 何もしない
			}
		}
	}

}
