package com.indigo.web.servlet.config;

import com.aldavio.admin.data.UserBean;

/**
 * The account data of one user as handed to the database layer to create, update or delete the
 * user (IConfigUtil.createUpdateUser, deleteUser). It carries the fields of the user form bean.
 */
public class MultipleUserInfoBean extends UserBean {

    private static final long serialVersionUID = 1L;

    public MultipleUserInfoBean() {
    }
}
