/*
 * Runs a parameterised SELECT against MySQL over JDBC and returns the first row converted to DSL
 * value types. Connection settings are static and shared by all instances: loadConf reads them
 * into PropertiesUtils on the first get, and each get then opens its own connection, binds the
 * parameters, reads one row and closes everything. Column values go through toDslType, and any
 * SQLException is rethrown as a StateEngineException.
 */
package jp.co.allatia.stateengine.model.datom.variant;

import com.google.common.collect.Maps;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import jp.co.allatia.stateengine.exceptions.ErrorKind;
import jp.co.allatia.stateengine.exceptions.StateEngineException;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.util.PropertiesUtils;
import jp.co.allatia.stateengine.util.typeconverter.TypeConverter;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * JDBCでMySQL（MariaDB）を参照するMySQLService。接続先は$CONF/mysql.properties（mysql.url、mysql.user、mysql.password）。
 * <p>
 * SQLの「?」にはparamsの値をDSLに書いた順に渡し、1行目の列をDSLの型に変換して返す。
 * 単一値のバリアントは1列目の値、struct のバリアントは列名から値へのマップ。行が無い場合はnull。
 */
public class JdbcMySQLService implements MySQLService, MySQLServiceLoader {

    /** 接続設定ファイル名 */
    private static final String MYSQL_DEF = "mysql.properties";

    /** 接続設定を読み込んだか */
    private static boolean loaded;

    /**
     * 接続設定を初回の参照時に読み込む（sql:バリアントを使わない場合は設定ファイルが無くてもよい）。
     */
    private static synchronized void loadConf() {
        // loaded is static and the method is synchronized, so concurrent first calls read the
        // settings only once.
        if (loaded) {
            return;
        }
        // The classpath resource is used only when CONF is unset or empty.
        if (StringUtils.isNotEmpty(System.getenv().get("CONF"))) {
            PropertiesUtils.load(System.getenv().get("CONF") + File.separator + MYSQL_DEF);
        } else {
            InputStream in = JdbcMySQLService.class.getResourceAsStream("/" + MYSQL_DEF);
            // With no classpath resource nothing is loaded, yet loaded still becomes true below,
            // so the resource is not searched for again.
            if (in != null) {
                PropertiesUtils.load(in);
            }
        }
        // This runs only after loading succeeds, so if the load throws, the next call tries again.
        loaded = true;
    }

    @Override
    public MySQLService create() {
        // Each call returns a new instance, but all instances share the static settings.
        return new JdbcMySQLService();
    }

    @Override
    public Object get(String sqlString, Map<String, Object> paramValue, Map<String, String> paramDbFieldType,
            Map<String, AttributeClazz> selectItem, AttributeClazz returnAttributeClazz) {
        loadConf();
        // Each call opens a new connection. Try-with-resources closes the result set, the
        // statement and the connection, even when an exception is thrown.
        try (Connection con = DriverManager.getConnection(PropertiesUtils.getProperty("mysql.url"),
                PropertiesUtils.getProperty("mysql.user"), PropertiesUtils.getProperty("mysql.password"));
                PreparedStatement ps = con.prepareStatement(sqlString)) {
            // JDBC parameter indexes start at 1.
            int i = 1;
            if (paramValue != null) {
                // Values are bound in the map's iteration order, so that order must match the
                // order of the "?" marks. If the counts differ, the driver throws an SQLException,
                // which is wrapped below.
                for (Object value : paramValue.values()) {
                    ps.setObject(i++, value);
                }
            }
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first row is read, and any further rows are ignored.
                if (!rs.next()) {
                    return null;
                }
                // A null or empty selectItem means a single-value variant.
                if (MapUtils.isEmpty(selectItem)) {
                    return toDslType(rs.getObject(1), returnAttributeClazz);
                }
                Map<String, Object> ret = Maps.newLinkedHashMap();
                for (Map.Entry<String, AttributeClazz> entry : selectItem.entrySet()) {
                    // Columns are read by label using the selectItem names. A name missing from
                    // the result set raises an SQLException.
                    ret.put(entry.getKey(), toDslType(rs.getObject(entry.getKey()), entry.getValue()));
                }
                return ret;
            }
        } catch (SQLException e) {
            // The SQL text and the parameter values go into the message, and the SQLException is
            // kept as the cause.
            throw new StateEngineException(ErrorKind.MASTRE_REF_ERROR,
                    "MySQL参照に失敗しました。sql:「" + sqlString + "」 params:「" + paramValue + "」", e);
        }
    }

    /**
     * 列の値をDSLの型（number、string、bool、date、datetime）に変換する。
     */
    private static Object toDslType(Object value, AttributeClazz attributeClazz) {
        if (value == null || attributeClazz == null) {
            return value;
        }
        // A null type name becomes "" and falls through to default, which returns the raw value.
        // For example, under "string" an Integer 42 becomes "42".
        switch (StringUtils.defaultString(attributeClazz.getDefTypeName())) {
            case "number":
                return TypeConverter.convert(value).toBigDecimal();
            case "string":
                return value.toString();
            case "bool":
                return TypeConverter.convert(value).toBoolean();
            case "date":
                return TypeConverter.convert(value).toLocalDate();
            case "datetime":
                return TypeConverter.convert(value).toLocalDateTime();
            default:
                return value;
        }
    }
}
