/*
 * Wraps fastjson for parsing JSON into beans or typed lists and for serializing objects back to
 * strings.
 */
package com.melmemex.book.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.util.TypeUtils;

import java.util.List;

public class JsonMananger {
    private static final String tag = JsonMananger.class.getSimpleName();

    static {
        // Sets a process-wide fastjson flag when this class first loads, so it also affects JSON
        // calls made elsewhere after that point.
        TypeUtils.compatibleWithJavaBean = true;
    }

    /**
     * json转bean
     *
     * @param json
     * @param mclass
     * @return
     */
    public static <T> T jsonToBean(String json, Class<T> mclass) {
        return JSON.parseObject(json, mclass);
    }

    /**
     * json转list
     *
     * @param json
     * @return
     */
    public static <T> List<T> jsonToList(String json, Class<T> mclass) {
        return JSON.parseArray(json, mclass);
    }

    /**
     * bean转JSON
     *
     * @param t
     * @return
     * @throws Exception
     */
    public static String beanToJson(Object t) throws Exception {
        return JSON.toJSONString(t);
    }

}
