package ua.belriren.statemachine;

import java.util.List;

/**
 * A JSON command as read by ScxmlFunctionMapper.JsonParse:
 * {"text": "...", "recognized": ["...", ...]}.
 */
public class JsonCommand {

    private String text;
    private List<String> recognized;

    public String getText() {
        return text;
    }

    public List<String> getRecognized() {
        return recognized;
    }
}
