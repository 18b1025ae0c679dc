/*
 * Turns JVM type descriptors into readable Java signatures, using the single-letter table for
 * primitives and stripping the L prefix, the semicolons and the slashes from class names. deAsm
 * splits the parameter part on semicolons and then decodes the part after the closing parenthesis.
 * Each step calls parse for primitive letters. Any exception is logged and the input is returned
 * unchanged.
 */
package com.ixnodor.agent.common.util;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * 参数解析类
 *
 */
public class ParamUtil {

	private final static AgentLog log = IxnodorLogger.getLog(ParamUtil.class);

	/**
	 * Maps primitive descriptor letters to Java names; parse leaves letters not in this table as
	 * they are.
	 */
	private static Map<String, String> types = new HashMap<String , String>();
	
	static{
		types.put("B","byte" );
		types.put("S","short" );
		types.put("I","int" );  
		types.put("J","long" );
		types.put("F","float" );  
		types.put("D","double" );
		types.put("Z","boolean" );
		types.put("C","char" );
		types.put("V","void" );
	}
	
	public static String enAsm(String str){
		return str;
	}
	
	public static String deAsm(String str){
		try {
			StringBuilder sb = new StringBuilder();
			String tmp = str;
			// 判断上送的是方法还是字段类型的asm 
			int index = tmp.indexOf(")");
			if(index != -1){
				// Keeps only the text between the opening and closing parentheses; without a ")"
				// the whole string is treated as the parameter list, so "Ljava/lang/String;"
				// becomes "(java.lang.String)".
				tmp = tmp.substring(1,index);//去除括号, 获取参数部分
			}
			if(!tmp.trim().toString().equals("")){
				String[] strArr = StringUtil.split(tmp,';');
				boolean isArray = false;
				
				for (String s : strArr) {
					int count = s.length();
					for (int j = 0; j < count; j++) {
						// Within one piece, leading primitive letters are decoded one by one until
						// an L starts a class name, which takes the rest of the piece, e.g.
						// "I[Ljava/lang/String" gives "int,java/lang/String[],".
						if(j+1 <= count){
							if(s.substring(j,j+1).equals("[")){
								isArray = true;
							}else if(s.substring(j,j+1).equals("L")){
								if(isArray){
									sb.append(s.substring(j+1)+"[],");
								}else{
									sb.append(s.substring(j+1)+",");
								}
								isArray = false;
								break;
							}else{
								sb.append(parse(isArray,s.substring(j,j+1))+",");
								isArray = false;
							}
						}
				    }
				}
			}
			
			String param = sb.toString();
			// Drops the trailing comma, so "(I[Ljava/lang/String;)V" ends as
			// "(int,java.lang.String[])void" once the return part and the slash replacement are
			// applied.
			if(param.endsWith(",")){
				param = param.substring(0, param.length()-1);
			}
			param = "("+ param +")";
			
			String ret = "";
			// 判断上送的是方法还是字段类型的asm 
			if(index != -1){
				// 去除左右括号, 获取返回值部分
				ret = str.substring(index+1);
				// The return part keeps its trailing semicolon, unlike the split parameters, so it
				// is removed here before decoding.
				if(ret.endsWith(";")){
					ret = ret.substring(0,ret.length()-1);
				}
			}
			boolean retIsArray = false;
			for (int j = 0; j < ret.length(); j++) {
				if(j+1 <= ret.length()){
					if(ret.substring(j,j+1).equals("[")){
						retIsArray = true;
					}else if(ret.substring(j,j+1).equals("L")){
						if(retIsArray){
							param = param+ret.substring(j+1)+"[]";
						}else{
							param = param+ret.substring(j+1);
						}
						retIsArray = false;
						break;
					}else{
						param = param + parse(retIsArray,ret.substring(j,j+1));
						retIsArray = false;
					}
				}
		    }
			
			// 替换asm中的 "/" 符号为点号
			param = param.replace("/", ".");
			return param;
		} catch (Exception e) {
			log.warn("ParamUtil deAsm exception : %s",e);
		}
		return str;
	}

	public static String parse(boolean isArray, String str) {
		if(isArray){
			if(types.get(str)!=null)
				return types.get(str)+"[]";
			else
				return str;
		}else{
			if(types.get(str)!=null){
				return types.get(str);
			}else{
				return str;
			}
		}
	}
}
