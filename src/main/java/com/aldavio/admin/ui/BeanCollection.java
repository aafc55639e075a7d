/*
 * Keeps UserBean rows in a list for lookup by row index. setBeanList swaps in the caller's list
 * itself, so later addRow calls append to that same list.
 */
package com.aldavio.admin.ui;

import com.aldavio.admin.data.UserBean;

import java.util.ArrayList;
import java.util.List;

class BeanCollection {

    List<UserBean> beanList = new ArrayList<UserBean>();

    public void setBeanList(List<UserBean> beanList) {
        this.beanList = beanList;
    }

    public void addRow(UserBean bean) {
        this.beanList.add(bean);
    }

    public UserBean getBeanAtRow(int row) {
        // Only rows past the end give null. A negative row still reaches get, which throws.
        if(row < beanList.size()) {
            return beanList.get(row);
        }else {
            return null;
        }
    }

    public int getCount() {
        return beanList.size();
    }
}
