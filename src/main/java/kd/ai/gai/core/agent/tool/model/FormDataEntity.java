/*
 * Models a form part as an immutable value whose kind decides which fields are filled. The text
 * constructor sets only the string, and the file constructor sets only the stream and the file
 * name.
 */
package kd.ai.gai.core.agent.tool.model;

import java.io.InputStream;

/** One part of a multipart/form-data body: a text value, or a file with its name and content. */
public class FormDataEntity {

    public enum FormType {
        STRING, FILE
    }

    private final FormType formType;
    private final String valueString;
    /**
     * Only held here, never read or closed; whoever consumes the part handles the stream.
     */
    private final InputStream valueInputStream;
    private final String fileName;

    public FormDataEntity(String valueString) {
        this(FormType.STRING, valueString, null, null);
    }

    public FormDataEntity(InputStream valueInputStream, String fileName) {
        this(FormType.FILE, null, valueInputStream, fileName);
    }

    /**
     * Both public constructors funnel here, so formType always matches the filled fields and the
     * other fields stay null.
     */
    private FormDataEntity(FormType formType, String valueString, InputStream valueInputStream, String fileName) {
        this.formType = formType;
        this.valueString = valueString;
        this.valueInputStream = valueInputStream;
        this.fileName = fileName;
    }

    public FormType getFormType() {
        return formType;
    }

    public String getValueString() {
        return valueString;
    }

    public InputStream getValueInputStream() {
        return valueInputStream;
    }

    public String getFileName() {
        return fileName;
    }
}
