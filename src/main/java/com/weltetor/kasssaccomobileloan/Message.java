/*
 * Stores six strings from the constructor and hands each back through its own getter. No setter
 * exists, so a Message never changes after it is built. Nothing is parsed, checked or trimmed, so
 * null or empty values come back exactly as they were passed in.
 */
package com.weltetor.kasssaccomobileloan;

/**
 * One notification as the server sends it. Every value is kept as the string received.
 */
public class Message {
    private String m_to, m_from, m_title, m_details, m_dt, m_id;

    public Message(String m_to, String m_from, String m_title, String m_details, String m_dt, String m_id) {
        this.m_to = m_to;
        this.m_from = m_from;
        this.m_title = m_title;
        this.m_details = m_details;
        this.m_dt = m_dt;
        this.m_id = m_id;
    }

    public String getM_to() {
        return m_to;
    }

    public String getM_from() {
        return m_from;
    }

    public String getM_title() {
        return m_title;
    }

    public String getM_details() {
        return m_details;
    }

    public String getM_dt() {
        return m_dt;
    }

    public String getM_id() {
        return m_id;
    }
}
