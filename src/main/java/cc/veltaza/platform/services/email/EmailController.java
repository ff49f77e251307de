/*
 * Routes outgoing emails to whichever transactional provider was found available when the class
 * loaded, either through a background queue or directly. send always goes through
 * sendInBackground, which enqueues when Redis is available and otherwise sends inline. Queued jobs
 * come back through EmailHandler.process to sendInForeground, so every path ends in that one
 * method.
 */
package cc.veltaza.platform.services.email;

import cc.veltaza.foundation.integrations.HerokuUtil;
import cc.veltaza.foundation.integrations.RedisUtil;
import cc.veltaza.foundation.model.VeltazaException;
import cc.veltaza.foundation.providers.queue.Queue;
import cc.veltaza.foundation.providers.queue.QueueRegistry;
import cc.veltaza.platform.ProfoundConfiguration;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailController {
  private static Logger log = LoggerFactory.getLogger(EmailController.class);

  public static Provider provider;

  public static int backgroundThreads = 1;

  static Queue<Email> queue;

  static {
    // Mandrill is checked first, so it wins when both are configured; if neither is, provider
    // stays null and every later foreground send throws.
    if (MandrillEmailUtil.isAvailable()) {
      log.warn("Using Mandrill to send transactional emails");
      provider = Provider.MANDRILL;
    } else if (SendGridEmailUtil.isAvailable()) {
      log.warn("Using Sendgrid to send transactional emails");
      provider = Provider.SENDGRID;
    } else {
      log.error("Could not find an available provider to send transactional emails");
    }
  }

  public static void send(Email email) {
    sendInBackground(email);
  }

  public static void sendInForeground(Email email) {
    if (provider == null) {
      throw new VeltazaException("No email provider is available");
    }
    // The default sender is filled in here, before dispatch, and MandrillEmailUtil reads the
    // sender's fields without checking it for null.
    if (email.from == null) {
      email.from = ProfoundConfiguration.systemEmails.defaultSender;
    }
    switch (provider) {
      case MANDRILL:
        MandrillEmailUtil.send(email);
        return;
      case SENDGRID:
        SendGridEmailUtil.send(email);
        return;
    }
  }

  public static void sendInBackground(Email email) {
    if (RedisUtil.isAvailable()) {
      getQueue().notify(email);
    } else {
      // If Redis isn't available, just send it in the foreground
      sendInForeground(email);
    }
  }

  public static class EmailHandler extends Queue<Email> {
    @Override
    public String getQueueName() {
      // If a custom queue name has been provided, use it
      String name = StringUtils.trimToNull(System.getenv("PROFOUND_QUEUE_EMAIL"));
      if (name != null) {
        return name;
      }

      // With app name "shop" and no override the queue is "shop:EmailHandler"; without an app name
      // it is just "EmailHandler".
      String prefix = HerokuUtil.getAppName() == null ? "" : HerokuUtil.getAppName() + ":";
      name = prefix + this.getClass().getSimpleName();
      return name;
    }

    @Override
    public void process(Queue.Job<Email> job) {
      EmailController.sendInForeground(job.data);
    }
  }

  enum Provider {
    MANDRILL, SENDGRID
  }

  static Queue<Email> getQueue() {
    // The queue is created on first use, so backgroundThreads must be set before the first
    // background send; later changes to it have no effect.
    if (queue == null) {
      queue = QueueRegistry.getInstance(EmailHandler.class).start(backgroundThreads);
    }
    return queue;
  }
}
