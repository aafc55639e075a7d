package com.aldavio.configuration.util;

import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Action that invokes a public method taking an ActionEvent on a target object.
 * Rather than writing a separate action class per case, we can just instantiate
 * the action as follows:
 * 
 * <pre>
 *   dialog.addAction ("Export Tests", new GenericAction (mc, "exportTests"));
 * </pre>
 *
 */

@SuppressWarnings("serial")
public class GenericAction
    extends AbstractAction
{
    /**
     * getMethod finds only public methods, inherited ones included, that take exactly one
     * ActionEvent.
     */
    private static final Class<?>[] methodParams = {ActionEvent.class};
    private final Object target;
    private final Method targetMethod;
    
    /**
     * The method is looked up here, so a wrong name fails at construction with
     * NoSuchMethodException rather than on the first click. This action has no name or icon.
     */
    public GenericAction (Object target, String targetMethodName)
        throws NoSuchMethodException, SecurityException
    {
        this.target = target;
        targetMethod = target.getClass().getMethod (targetMethodName, methodParams);
    }
    
    /**
     * The method is used as given and not checked against target. A mismatch shows up only when
     * invoke runs, and actionPerformed prints that error to standard output.
     */
    public GenericAction (Object target, Method targetMethod,
                          String name, Icon icon, String toolTip, 
                          KeyStroke accelerator, String description)
    {
        super (name, icon);
        this.target = target;
        this.targetMethod = targetMethod;
        if (toolTip != null) {
            putValue (Action.SHORT_DESCRIPTION, toolTip);
        }
        if (accelerator != null) {
            putValue (Action.ACCELERATOR_KEY, accelerator);
        }
        // Set even when description is null, unlike the tooltip and accelerator.
        putValue (Action.LONG_DESCRIPTION, description);
    }
    
    public GenericAction (Object target, String targetMethodName, String name, 
                          Icon icon, String toolTip, KeyStroke accelerator, 
                          String description)
        throws NoSuchMethodException, SecurityException
    {
        this (target, target.getClass().getMethod (targetMethodName, methodParams),
            name, icon, toolTip, accelerator, description);
    }

    @Override
    public void actionPerformed (ActionEvent event)
    {
        // Exceptions thrown by the target method are unwrapped and printed to standard output.
        // Access and argument errors are printed to standard output as well.
        try {
            targetMethod.invoke (target, event);
        } catch (InvocationTargetException e) {
            System.out.println (e.getTargetException());
            e.getTargetException().printStackTrace (System.out);
        } catch (IllegalAccessException e) {
            System.out.println (e);
            e.printStackTrace (System.out);
        } catch (IllegalArgumentException e) {
            System.out.println (e);
            e.printStackTrace (System.out);
        }
    }
    
    /**
     * Simple class name plus method name. For example, target class a.b.MainController with method
     * exportTests gives "MainController.exportTests".
     */
    public String getNamedTarget()
    {
        String classString = target.getClass().getName();
        int index = classString.lastIndexOf (".");
        return (classString.substring (index + 1) + '.' + targetMethod.getName());            
    }

}
