package com.elvotia.app.model.bean;

//Default Email Entry Assistant Form
public class DefaultEmailSettingBean {
    /**
     * Plain holder for the default recipients and subject; every field may be null when unset.
     */
    public String to;
    public String cc;
    public String bcc;
    public String subject;
}
