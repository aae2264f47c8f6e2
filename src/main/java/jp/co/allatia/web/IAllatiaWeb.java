package jp.co.allatia.web;

import javax.jws.WebMethod;
import javax.jws.WebService;

/**
 * Allatia WebService<br>
 */
@WebService
public interface IAllatiaWeb {

    /**
     * Fluxengineを実行する
     *
     * @param eventListJasonStr json文字列
     * @return 実行結果
     */
    @WebMethod
    public String exec(String eventListJasonStr);

}
