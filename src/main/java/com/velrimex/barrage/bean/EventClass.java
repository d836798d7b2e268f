/*
 * Groups ContainBean rules under one all-or-any flag. The list starts as null rather than empty,
 * so callers must check it before iterating.
 */
package com.velrimex.barrage.bean;

import java.util.List;

public class EventClass {

    /**
     * 是否包含所有判断条件
     */
    private boolean isAllContains;
    /**
     * 判断的规则
     */

    private List<ContainBean> classList;

    public List<ContainBean> getClassList() {
        return classList;
    }

    public boolean isAllContains() {
        return isAllContains;
    }

    public void setAllContains(boolean allContains) {
        isAllContains = allContains;
    }

    public void setClassList(List<ContainBean> classList) {
        this.classList = classList;
    }
}
