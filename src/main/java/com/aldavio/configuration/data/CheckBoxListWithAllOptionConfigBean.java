/*
 * Serializable value pairing an "all selected" flag with the list of chosen strings for a checkbox
 * list that offers an all option. The text form is "All" when the flag is set and the list's own
 * toString otherwise.
 */
package com.aldavio.configuration.data;

import java.io.Serializable;
import java.util.ArrayList;

public class CheckBoxListWithAllOptionConfigBean implements Serializable
{
  private static final long serialVersionUID = 1L;
  private boolean allSelected;
  private ArrayList<String> values;

  public CheckBoxListWithAllOptionConfigBean()
  {
    values = new ArrayList<String>();
  }

  public CheckBoxListWithAllOptionConfigBean(boolean allSelected, ArrayList<String> values)
  {
    super();
    this.allSelected = allSelected;
    this.values = values;
  }

  public final boolean isAllSelected()
  {
    return allSelected;
  }

  public final void setAllSelected(boolean allSelected)
  {
    this.allSelected = allSelected;
  }

  public final ArrayList<String> getValues()
  {
    return values;
  }

  public final void setValues(ArrayList<String> values)
  {
    this.values = values;
  }

  @Override
  public String toString()
  {
    if (allSelected)
    {
      return "All";
    }
    else
    {
      return values.toString();
    }
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj instanceof CheckBoxListWithAllOptionConfigBean)
    {
      CheckBoxListWithAllOptionConfigBean bean = (CheckBoxListWithAllOptionConfigBean) obj;
      // Both flags set makes the beans equal regardless of their lists. Failing that, list
      // equality alone decides and the flags are ignored; for example, true with [x] and false
      // with [x] compare equal.
      if (allSelected && bean.allSelected)
      {
        return true;
      }
      else if (values.equals(bean.values))
      {
        return true;
      }
    }
    return false;
  }
}
