package cc.veltaza.platform.services.email;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Email {
  /**
   * The sender of the message
   */
  public EmailAddress from;
  
  /**
   * The recipient
   */
  public EmailAddress to;
  
  /**
   * The recipient to set as the 'Reply To'
   */
  public EmailAddress replyTo;
  
  /**
   * The subject of the message
   */
  public String subject;
  
  /**
   * The body of the message in HTML
   */
  public String body;
  
  /**
   * The CC'd recipients of the message
   */
  public List<EmailAddress> cc = new ArrayList<EmailAddress>();
  
  /**
   * The BCC'd recipients of the message
   */
  public List<EmailAddress> bcc = new ArrayList<EmailAddress>();

  /**
   * The attachments in the email
   */
  public List<EmailAttachment> attachments = new ArrayList<EmailAttachment>();
  
  /**
   * The id of the transaction template to use
   */
  public String templateId;
  
  /**
   * Custom variables which can be substituted in the transaction template.
   */
  public Map<String, String> variables = new HashMap<String, String>();
  
  /**
   * The recipients of the message
   */
  public Set<EmailRecipient> recipients = new HashSet<EmailRecipient>();
  
  public static class EmailRecipient {
    /**
     * The email address of the recipient
     */
    public EmailAddress address;

    /**
     * The substitutable variables specific to this recipient
     */
    public Map<String, String> variables = new HashMap<String, String>();
    
    public EmailRecipient() {
    }
    
    public EmailRecipient(EmailAddress address) {
      this();
      this.address = address;
    } 
    
    public EmailRecipient(String address) {
      this();
      this.address = new EmailAddress(address);
    }
  }
}
