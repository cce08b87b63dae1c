package com.lanveria.customer.service.complain;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StatusTextParserTest {

    @Test
    public void statusTextsAreKeyedByStatus() {
        Map<String, String> texts = StatusTextParser.parse(
                "{\"code\":0,\"data\":[{\"status\":1,\"text\":\"Received\"},{\"status\":\"5\",\"text\":\"#0 chips back to #1\"}]}");
        assertEquals(2, texts.size());
        assertEquals("Received", texts.get("status1"));
        assertEquals("#0 chips back to #1", texts.get("status5"));
    }

    @Test
    public void failedOrUnreadableAnswerGivesNoTexts() {
        assertTrue(StatusTextParser.parse("{\"code\":3,\"data\":[{\"status\":1,\"text\":\"x\"}]}").isEmpty());
        assertTrue(StatusTextParser.parse("{\"code\":0,\"data\":[{\"status\":1}]}").isEmpty());
        assertTrue(StatusTextParser.parse("<html>").isEmpty());
    }
}
