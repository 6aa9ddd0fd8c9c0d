package com.melmemex.book.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.util.TypeUtils;

import java.util.List;

public class JsonMananger {
    private static final String tag = JsonMananger.class.getSimpleName();

    static {
        // This sets a process-wide fastjson flag the first time this class loads.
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
        T t = JSON.parseObject(json, mclass);
        return t;
    }

    /**
     * json转list
     *
     * @param json
     * @return
     */
    public static <T> List<T> jsonToList(String json, Class<T> mclass) {
        // Returns JSON.parseArray's result as is. BookUtil passes a "[]" default to get an empty
        // list.
        List<T> list = JSON.parseArray(json, mclass);
        return list;
    }

    /**
     * bean转JSON
     *
     * @param t
     * @return
     * @throws Exception
     */
    public static String beanToJson(Object t) throws Exception {
        String s = JSON.toJSONString(t);
        return s;
    }

}
