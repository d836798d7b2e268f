/*
 * Lets Room store the AppInfo and ContainBean list fields in TEXT columns by turning them into
 * JSON strings with fastjson and parsing them back into lists of the matching class. Each list
 * type has one converter for each direction.
 */
package com.velrimex.barrage.io;

import androidx.room.TypeConverter;

import com.alibaba.fastjson.JSON;
import com.velrimex.barrage.bean.AppInfo;
import com.velrimex.barrage.bean.ContainBean;

import java.util.ArrayList;
import java.util.List;

class ListConverters {
    @TypeConverter
    public static List<AppInfo> fromAppInfoJson(String json) {
        return JSON.parseArray(json, AppInfo.class);
    }

    /**
     * A null list is saved as an empty JSON array rather than NULL, so reading the row back gives
     * an empty list.
     */
    @TypeConverter
    public static String appInfoListToJson(List<AppInfo> list) {
        List<AppInfo> infos = new ArrayList<>();
        if (list == null) {
            return JSON.toJSONString(infos);
        }
        // Only package and app name are stored; the flag is always saved as true
        for (AppInfo info : list) {
            infos.add(new AppInfo(info.getPackageName(), info.getAppName(), true));
        }

        return JSON.toJSONString(infos);
    }

    @TypeConverter
    public static List<ContainBean> fromContainBeanJson(String json) {
        return JSON.parseArray(json, ContainBean.class);
    }

    /**
     * Serializes the list exactly as given, so every ContainBean field the JSON library writes is
     * kept, unlike AppInfo lists, which are rebuilt from two fields.
     */
    @TypeConverter
    public static String containBeanListToJson(List<ContainBean> list) {
        return JSON.toJSONString(list);
    }

}
