/*
 * Exposes the engine entry point in two ways: a SOAP method and an HTTP POST at
 * /allatia-web/event. Both pass the raw JSON event-list text to execEngine. execEngine calls
 * Allatia.exec with the current time, logs the stack trace of any Throwable, and wraps the outcome
 * in a Reponse marked SUCCEED or FAILED. toJasonStr then turns that Reponse into JSON with
 * Jackson. During servlet init, a static flag on Allatia is set.
 */
package jp.co.allatia.web;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.util.logging.Logger;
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
import lombok.val;

/**
 * Allatia WebService<br>
 * FluxengineをWebServiceとして実行する処理
 */
@WebService(endpointInterface = "jp.co.allatia.web.IAllatiaWeb")
@WebServlet(name = "AllatiaWeb", value = { "/allatia-web/event" }, loadOnStartup = 1)
public class AllatiaWeb extends HttpServlet implements IAllatiaWeb {

    private static final long serialVersionUID = -5661598382567838193L;

    private static final Logger LOGGER = Logger.getLogger(AllatiaWeb.class.getName());

    /**
     * SOAP処理
     *
     * @param eventListJasonStr json文字列
     */
    @Override
    @WebMethod
    public String exec(String eventListJasonStr) {

        val reponse = execEngine(eventListJasonStr);

        // This yields null when Jackson cannot serialize the Reponse, so a SOAP caller may receive
        // null instead of a JSON string.
        return toJasonStr(reponse);
    }

    /**
     * Exceptionをログの出力形式にする
     *
     * @param e Exception
     * @return ログの出力する例外
     */
    private static String getExceptionToString(Throwable e) {

        // A null throwable gives an empty string, so the logging call never receives null.
        if (e == null) {
            return "";
        }

        final StringWriter stringWriter = new StringWriter();
        // The full trace, including causes, goes into an in-memory buffer so it can be written as
        // a single log record.
        e.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }

    /**
     * 処理結果をJSONにする
     *
     * @param reponse 処理結果
     * @return JSON
     */
    private String toJasonStr(Reponse reponse) {

        val mapper = new ObjectMapper();

        try {
            return mapper.writeValueAsString(reponse);
        } catch (JsonProcessingException e) {
            // On failure, doPost prints the text "null", because PrintWriter.print writes "null"
            // for a null String.
            return null;
        }
    }

    /**
     * REST処理
     *
     * @param httpServletRequest  httpリクエスト
     * @param httpServletResponse httpレスポンス
     */
    @Override
    public void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
            throws IOException {

        // UTF-8 is used only when the client sent no charset. This must run before getReader,
        // which fixes the encoding once it has been obtained.
        if (httpServletRequest.getCharacterEncoding() == null) {
            httpServletRequest.setCharacterEncoding("UTF-8");
        }
        // Body lines are joined with no separator, so line breaks in the request are dropped
        // before parsing.
        val reponse = execEngine(httpServletRequest.getReader().lines().collect(Collectors.joining("")));

        httpServletResponse.setContentType("text/plain");
        httpServletResponse.setCharacterEncoding("UTF-8");
        httpServletResponse.getWriter().print(toJasonStr(reponse));
    }

    /**
     * Fluxengineのコンポーネントを呼び出す処理
     *
     * @param eventListJasonStr json文字列
     * @return 処理結果
     */
    private Reponse execEngine(String eventListJasonStr) {

        Reponse reponse = null;
        try {
            // The timestamp is taken per request, at the moment the engine is invoked.
            Allatia.exec(eventListJasonStr, LocalDateTime.now());
        } catch (Throwable e) {
            LOGGER.severe(getExceptionToString(e));
            // Because Throwable is caught, Errors also become FAILED responses. The detail is
            // e.toString(), which is the class name followed by the message.
            reponse = new Reponse("FAILED", e.toString());
        }

        // Reponse is still null only when Allatia.exec returned normally.
        if (reponse == null) {
            reponse = new Reponse("SUCCEED", null);
        }

        return reponse;
    }

    /**
     * 初期処理
     *
     * @param config servletの設定
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        // This static flag is set once per servlet init and is never reset, so it stays true for
        // every later Allatia call in the same class loader, from any caller.
        Allatia.isFromWebService = true;
    }

}
