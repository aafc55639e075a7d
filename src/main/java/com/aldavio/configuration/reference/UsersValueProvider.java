/*
 * Provides the ids of the user configs loaded under "/Users" through a ReferenceHolder, which is
 * created and registered when the provider is constructed.
 */
package com.aldavio.configuration.reference;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ValueProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UsersValueProvider implements ValueProvider
{
    public static String USER_CD_KEY = "/Users";
    ReferenceHolder referenceHolder;
    public UsersValueProvider()
    {
        referenceHolder = new ReferenceHolder(USER_CD_KEY);
    }
    /**
     * Returns a new list copied from the holder's keys, which are config ids; the list is empty
     * when nothing has been loaded.
     */
    public List<?> getValue()
    {
        List<String> defaultUserList = new ArrayList<String>();
        if (referenceHolder == null) return defaultUserList;
        Map<String, Config> userConfigs = referenceHolder.getReferenceMap();
        if (userConfigs == null) return defaultUserList;
        List<String> userList = new ArrayList<String>();
        userList.addAll(userConfigs.keySet());
        return userList;
    }

    public boolean isSortable()
    {
        return true;
    }

}
