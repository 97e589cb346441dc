package app.guide2;

/**
 * A text with named placeholders such as {app_name}: of(pattern).put("app_name", value).render().
 */
public class TextTemplate {
    private String text;

    private TextTemplate(String pattern) {
        text = pattern;
    }

    public static TextTemplate of(String pattern) {
        return new TextTemplate(pattern);
    }

    public TextTemplate put(String key, String value) {
        text = text.replace("{" + key + "}", value);
        return this;
    }

    public String render() {
        return text;
    }
}
