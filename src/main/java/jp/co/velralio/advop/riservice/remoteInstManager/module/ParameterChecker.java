/*
 * Validates the names and values of an incoming servlet request against a fixed table of expected
 * keys for six servlet classes, and reports a mismatch by throwing CheckParameterException with a
 * too-many, too-few or unknown result code. checkAttr walks request attributes and checkParam
 * walks request parameters. Each builds a fresh TrueParameter from the caller's class name, which
 * looks the class up in the Const table and loads that row's keys and allowed values into a map. A
 * class not in the table passes with no check.
 */
package jp.co.velralio.advop.riservice.remoteInstManager.module;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jp.co.velralio.advop.riservice.remoteInstManager.AbortServlet;
import jp.co.velralio.advop.riservice.remoteInstManager.EndServlet;
import jp.co.velralio.advop.riservice.remoteInstManager.GetInfoServlet;
import jp.co.velralio.advop.riservice.remoteInstManager.InstallServlet;
import jp.co.velralio.advop.riservice.remoteInstManager.StartServlet;
import jp.co.velralio.advop.riservice.remoteInstManager.UninstallServlet;

public class ParameterChecker {

    public ParameterChecker(){
    }

    /**
     * Never returns false: a failing request ends in an exception. The count checks run before the
     * unknown-key check, so for EndServlet (one key) a request holding restart=true and extra=x
     * throws RES_PARAM_TOO_MANY, not RES_PARAM_UNKNOWN.
     */
    public boolean checkAttr( Class cl, HttpServletRequest req )
    throws CheckParameterException{
        TrueParameter tp = new TrueParameter(cl.getName());

        if( tp.getIsServlet() ){
            Enumeration e = req.getAttributeNames();
            boolean ret = true;
            int param = 0;

            while( e.hasMoreElements() ){
                String key = (String)e.nextElement();

                // Each attribute value is cast to String, so a non-String attribute throws
                // ClassCastException here.
                if( !tp.check(key,(String)req.getAttribute(key)) ){
                    ret =false;
                }
                param++;
            }

            // Only the count is compared, not which keys were seen: for a servlet with no keys,
            // such as GetInfoServlet, any attribute is too many, and for StartServlet an empty
            // request is too few.
            if( param > tp.getKeyCount()  ){
                System.out.println("RIS:Srv:RemInstMrg[ParameterChecker/checkAttr]"
                        +" too many param exception.");
                throw new CheckParameterException(AgentConstant.RES_PARAM_TOO_MANY);
            }

            if( param < tp.getKeyCount() ){
                System.out.println("RIS:Srv:RemInstMrg[ParameterChecker/checkAttr]"
                        +" too few param exception.");
                throw new CheckParameterException(AgentConstant.RES_PARAM_TOO_FEW);
            }

            if( !ret ){
                System.out.println("RIS:Srv:RemInstMrg[ParameterChecker/checkAttr]"
                        +" unknown param exception.");
                throw new CheckParameterException(AgentConstant.RES_PARAM_UNKNOWN);
            }
        }

        return true;
    }

    /**
     * Same checks, order and result codes as checkAttr, applied to request parameters; a repeated
     * parameter name is enumerated once and only its first value is checked.
     */
    public boolean checkParam(Class cl, HttpServletRequest req)
    throws CheckParameterException{
        TrueParameter tp = new TrueParameter(cl.getName());

        if( tp.getIsServlet() ){
            Enumeration e = req.getParameterNames();
            boolean ret = true;
            int param = 0;

            while( e.hasMoreElements() ){
                String key = (String)e.nextElement();

                if( !tp.check(key,req.getParameter(key)) ){
                    ret =false;
                }
                System.out.println("RIS:Srv:RemInstMrg[ParameterChecker/checkAttr]"+" param["+param+"]: "+key+" "+req.getParameter(key));
                param++;
            }

            if( param > tp.getKeyCount()  ){
                System.out.println("RIS:Srv:RemInstMrg[ParameterChecker/checkParam]"
                        +" too many param exception.");
                throw new CheckParameterException(AgentConstant.RES_PARAM_TOO_MANY);
            }

            if( param < tp.getKeyCount() ){
                System.out.println("RIS:Srv:RemInstMrg[ParameterChecker/checkParam]"
                        +" too few param exception.");
                throw new CheckParameterException(AgentConstant.RES_PARAM_TOO_FEW);
            }

            if( !ret ){
                System.out.println("RIS:Srv:RemInstMrg[ParameterChecker/checkParam]"
                        +" unknown param exception.");
                throw new CheckParameterException(AgentConstant.RES_PARAM_UNKNOWN);
            }
        }

        return true;
    }

    /**
     * For example, the key Time under StartServlet has no values listed, so any value is accepted,
     * while restart under EndServlet accepts only true or false.
     */
    private class Const{
    //  将来sきvletが追加されたときに,エラーの原因をわかりやすくするため.
    //  キーと値の対応関係を以下の配列に記載する.
    //  [キー番号(左詰)][0:key=1以上:value][値]
    public String servletName[][][] = {
            {{StartServlet.class.getName()},{"Time"} },
            {{EndServlet.class.getName()},{"restart"
                ,"true","false"}},
            {{GetInfoServlet.class.getName()} },
            {{InstallServlet.class.getName()} },
            {{UninstallServlet.class.getName()}  ,{"Pid"} },
            {{AbortServlet.class.getName()} }
    };
    public Const(){
    }
    };

    /**
     * Holds the expected keys for one servlet class; each construction builds a new Const table
     * and a new map.
     */
    private class TrueParameter{
    // 本モジュールを使用するサーブレットからの正しいパラメータが代入される.

    private Const CONST = new Const();

    private String    servletName;
    private boolean   isMyServlet;
    /**
     * Maps each expected key to an ArrayList of its allowed values; an empty list means any value
     * is accepted.
     */
    private HashMap   keys;

    public TrueParameter(String name){
        servletName = name;
        keys = new HashMap();
        init();
    }

    private boolean checkServlet(String name){
        boolean ret = false;

        try{
            int index = 0;
            // No row is null, so the scan ends by indexing past the last row, and the caught
            // ArrayIndexOutOfBoundsException leaves ret false.
            while( CONST.servletName[index] != null ){
                if( CONST.servletName[index][0][0].equals(name) ){
                    return true;
                }
                index++;
            }
        }catch(ArrayIndexOutOfBoundsException e){

        }

        return ret;
    }

    private void init(){
        // For an unknown class isMyServlet stays false and keys stays empty, which makes both
        // public checks return true.
        if( checkServlet(servletName) ){
            isMyServlet = true;
            //  呼び出しもとサーブレットから正しいパラメータを引っ張って，
            //  ここにセットする.
            setTrueParameter(servletName);

        }else{
            isMyServlet = false;
        }
    }

    //  呼び出もとサーブレットから正しいパラメータを引っ張ってくるメソッド
    private void setTrueParameter(String name){
        try{
            int index = 0;
            // Scans every row even after a match; for the matching row each key entry from index 1
            // becomes a map entry whose list holds the values from index 1, so EndServlet yields
            // {restart=[true, false]}.
            while( CONST.servletName[index] != null ){
                if( CONST.servletName[index][0][0].equals(name) ){
                    int keyIndex = 1;
                    try{
                        // These inner loops also end through the caught exception at each array's
                        // end, so a row holding only the servlet name adds no keys.
                        while( CONST.servletName[index][keyIndex] != null ){
                            String key  = CONST.servletName[index][keyIndex][0];
                            ArrayList a = new ArrayList();
                            int valIndex = 1;
                            try{
                                while(CONST.servletName[index][keyIndex][valIndex] != null ){
                                    a.add(CONST.servletName[index][keyIndex][valIndex]);
                                    valIndex++;
                                }
                            }catch(ArrayIndexOutOfBoundsException e){

                            }
                            keys.put(key,a);
                            keyIndex++;
                        }
                    }catch(ArrayIndexOutOfBoundsException e){

                    }
                }
                index++;
            }
        }catch(ArrayIndexOutOfBoundsException e){

        }
    }

    //  リクエストパラメータのチェックメソッド
    //  正しいパラメータが渡されていればtrue間違っていればfalseが戻る.
    boolean check( String key, String value ){
        System.out.println("RIS:Srv:RemInstMrg[TrueParameter] check start."
                +" => (key,value)=("+key+","+value+")");

        boolean ret;

        // A key absent from the map gives null and fails; a null value never matches a non-empty
        // list because no table value is null.
        ArrayList a = (ArrayList)keys.get(key);

        if( ( a != null) ){
            if ( a.size() == 0 ){
                System.out.println("RIS:Srv:RemInstMrg[TrueParameter] key:OK"
                        +" value:noreserved.");
                ret = true;
            }else if( a.contains(value) ){
                System.out.println("RIS:Srv:RemInstMrg[TrueParameter] key:OK"
                        +" value:OK.");
                ret = true;
            }else{
                System.out.println("RIS:Srv:RemInstMrg[TrueParameter] key:OK"
                        +" value:NG.");
                ret = false;
            }
        }else{
            System.out.println("RIS:Srv:RemInstMrg[TrueParameter] keys null.");
            ret = false;
        }


        return ret;
    }

    //  呼び出し先サーブレットがあるかのチェッック
    boolean getIsServlet(){
        return isMyServlet;
    }

    int getKeyCount(){
        return keys.size();
    }
    }
}
