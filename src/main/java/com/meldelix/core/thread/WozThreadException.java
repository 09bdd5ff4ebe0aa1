/*
 * Checked exception for a ThreadType that already has a thread; the constructor stores the text
 * and the type's display name in the message field.
 */
package com.meldelix.core.thread;

public class WozThreadException extends Exception {
    String message;
    public WozThreadException(String message, WozThreadManager.ThreadType type){
        this.message = "Message: \t" + message + "\t\tThreadType: " + WozThreadManager.ThreadType.toString(type);
    }

    public String toString(){
        return super.toString();
    }
}
