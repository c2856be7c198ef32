/*
 * Collects agent error lines in a buffer and mails them as one plain-text message over SMTP.
 * updateFrom reads the EMAIL entry's fields, and addToMessage appends lines. send mails the buffer
 * only when both TO and HOST are set and something was collected.
 */
package ri.core.guruagent;

import java.util.Date;
import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import ri.core.container.OrderedMap;

/**
 * The INFO entry EMAIL,TO=a@x;b@y,FROM=..,HOST=..,PORT=25,SUBJECT=.. : the agent's error (level 1)
 * messages are collected and mailed over SMTP when the log closes. No EMAIL entry: nothing is sent.
 */
public class EmailInfo
{
    private String _to = null;
    private String _from = null;
    private String _host = null;
    private String _port = "25";
    private String _subject = "GuruAgent errors";
    private StringBuilder _message = new StringBuilder();

    public EmailInfo()
    {
    }

    public void updateFrom(OrderedMap m)
    {
        // Clearing TO first means a null map disables sending. HOST and FROM are overwritten by
        // whatever the map holds, while a blank PORT or SUBJECT keeps its previous value.
        _to = null;
        if (m == null) return;
        _to = m.getValueAsStringIgnoreCase("TO");
        _from = m.getValueAsStringIgnoreCase("FROM");
        _host = m.getValueAsStringIgnoreCase("HOST");
        String s = m.getValueAsStringIgnoreCase("PORT");
        if (s != null && s.trim().length() > 0) _port = s.trim();
        s = m.getValueAsStringIgnoreCase("SUBJECT");
        if (s != null && s.length() > 0) _subject = s;
    }

    private boolean isEnabled()
    {
        return _to != null && _to.trim().length() > 0 && _host != null && _host.trim().length() > 0;
    }

    public void addToMessage(String msg)
    {
        _message.append(msg).append('\n');
    }

    public void send()
    {
        // Without TO and HOST, or with nothing collected, returns without contacting a server.
        if (!isEnabled() || _message.length() == 0) return;
        try
        {
            Properties props = new Properties();
            props.put("mail.smtp.host", _host.trim());
            props.put("mail.smtp.port", _port);
            MimeMessage mail = new MimeMessage(Session.getInstance(props));
            // With no FROM, setFrom() without arguments takes the sender from the session's
            // default properties.
            if (_from != null && _from.trim().length() > 0) mail.setFrom(new InternetAddress(_from.trim()));
            else mail.setFrom();
            // TO is split at ';' and blank pieces are skipped, so "a@x; ;b@y" gives two
            // recipients.
            for (String to : _to.split(";"))
                if (to.trim().length() > 0) mail.addRecipient(Message.RecipientType.TO, new InternetAddress(to.trim()));
            mail.setSubject(_subject);
            mail.setSentDate(new Date());
            mail.setText(_message.toString());
            Transport.send(mail);
            // The buffer is emptied only after a successful send; on failure the lines stay and go
            // out with the next send.
            _message.setLength(0);
        }
        catch (Exception e)
        {
            System.out.println("GuruAgent: unable to send e-mail to [" + _to + "] because " + e);
        }
    }
}
