/*
 * Runs a batch of events through the Allatia engine and returns a JSON status object. It is
 * reachable both as a SOAP web method and as an HTTP POST on /allatia-web/event. Both paths go
 * through execEngine, which turns any Throwable into a FAILED result, and then toJasonStr
 * serializes that result. At servlet init, every file under the web app root whose name ends in
 * "properties" is loaded. Its entries are merged into a per-file-name map in PropertiesHolder's
 * thread instance.
 */
package jp.co.allatia.web;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.allatia.stateengine.starter.Allatia;
import jp.co.allatia.stateengine.util.PropertiesHolder;

/**
 * FluxengineサーバサイドAPI（Web版）
 *
 */
@WebService(endpointInterface = "jp.co.allatia.web.IAllatiaWeb")
@WebServlet(name = "AllatiaWeb", value = "/allatia-web/event")
public class AllatiaWeb extends HttpServlet implements IAllatiaWeb {

    /**
     *  イベント実行処理
     * @param eventListJasonStr 実行するイベントリストのJason形式文字列
     *
     */
    @Override
    @WebMethod
    public String exec(String eventListJasonStr){
        // Shares execEngine with doPost, so SOAP and POST callers get the same SUCCEED/FAILED JSON
        // shape.
        Reponse reponse = execEngine(eventListJasonStr);

        //返却用テキスト化（JSON化）
        return toJasonStr(reponse);

    }

    private static String getExceptionToString(Throwable e) {

        // Returns an empty string for null. Otherwise it prints the stack trace to standard error
        // and puts only toString, the class name plus message, into the response.
        if(e == null) return "";

        e.printStackTrace();

        return e.toString();
    }

    /**
     * Creates a new ObjectMapper on each call.
     */
    private String toJasonStr(Reponse reponse)  {
        ObjectMapper mapper = new ObjectMapper();
        String responseJson;
        try {
            // On failure the method returns null; exec passes that on, and doPost prints it as the
            // text "null".
            responseJson = mapper.writeValueAsString(reponse);
        } catch (JsonProcessingException e) {
            //エラーは握りつぶしてnullを返す
            return null;
        }
        return responseJson;
    }

    //POST処理用
    public void doPost(final HttpServletRequest request,
                       final HttpServletResponse response) throws IOException
    {
        // Must run before getReader, because the reader's charset is fixed once it has been
        // obtained.
        if (request.getCharacterEncoding() == null) {
            request.setCharacterEncoding("UTF-8");
        }
        // Body lines are joined with no separator, so line breaks vanish: "[\n{}]" becomes "[{}]".
        Reponse localReponse = execEngine(request.getReader().lines().collect(Collectors.joining("")));

        //返却用テキスト化（JSON化）
        //ボディに指定文字列をセットする
        response.setContentType("text/plain");
        //レスポンスのエンコーディングを指定
        response.setCharacterEncoding("UTF-8");
        response.getWriter().print(toJasonStr(localReponse));

    }

    private Reponse execEngine(String inputStr)  {
        Reponse reponse = null;
        try {
            // Catches every Throwable, Errors included, and passes the current time as the
            // execution time.
            Allatia.exec(inputStr, LocalDateTime.now());
        }catch(Throwable e) {
            reponse = new Reponse("FAILED",getExceptionToString(e));
        }

        // reponse is still null only when Allatia.exec returned normally.
        if(reponse == null) {
            reponse = new Reponse("SUCCEED",null);
        }
        return reponse;
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // Static flag, so setting it affects every user of Allatia in this JVM, not just this
        // servlet.
        Allatia.illeagalEventDbOutputFlg = false;

        //Webアプリのルートパスを取得
        String path = config.getServletContext().getRealPath("/");

        List<File> listFiles = Lists.newArrayList();

        //ファイル名をリストに格納
        getAllFileName(path, listFiles);

        for(File file : listFiles) {

            //プロパティ・ファイルを読み込む
            Properties properties = new Properties();
            try (FileInputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new ServletException(e);
            }

            // Keyed by bare file name, so same-named files in different directories share one map.
            // A later file overwrites an earlier file's equal keys.
            if(!PropertiesHolder.getThreadInstance().getPropertyFileMap().containsKey(file.getName())) {
                //プロパティ・ファイル単位でMapに入れる
                PropertiesHolder.getThreadInstance().getPropertyFileMap().put(file.getName(), Maps.newHashMap());
            }

            //プロパティ・ファイルのアイテムのKEYをすべて調べる
            for (Object key: properties.keySet()) {
                ((Map<String,String>)PropertiesHolder.getThreadInstance().getPropertyFileMap().get(file.getName())).put(key.toString(), properties.getProperty(key.toString()));
            }
        }
	}

    public static void getAllFileName(String path, List<File> listFiles){
        File file = new File(path);
        File[] files = file.listFiles();
        for (File afile : files) {
            if (afile.isDirectory()) {
                getAllFileName(afile.getAbsolutePath(), listFiles);
            } else {
                // The length check keeps the substring start non-negative. The suffix test is
                // case-sensitive, so "a.properties" matches and "a.PROPERTIES" does not.
                if(afile.getName().length() >= 10) {
                    if("properties".equals(afile.getName().substring(afile.getName().length()-10, afile.getName().length()))) {
                        listFiles.add(afile);
                    }
                }
            }
        }
    }


}
