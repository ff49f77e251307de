/*
 * Holds process-wide mutable settings in static fields that the application sets before the server
 * starts and that other code, such as ProfoundServer.initialize, reads.
 */
package cc.veltaza.platform;

import cc.veltaza.platform.services.email.EmailAddress;

import java.util.ArrayList;
import java.util.List;

public class ProfoundConfiguration {


	public static SystemEmails systemEmails = new SystemEmails();

	public static class SystemEmails {

		public EmailAddress defaultSender = new EmailAddress("donotreply@sender.example", "Platform Mailer");
		public String variablePrefix = "*|";
		public String variableSuffix = "|*";

		public String defaultTemplate;

		public String passwordResetTemplate;

	}


	public static List<String> servicePackages = new ArrayList<String>();

	public static boolean createSocialAccounts = false;


	public static Storage storage = new Storage();

	public static class Storage {

		public static enum Service {

			DATABASE,
			REDIS

		}

		/**
		 * Roles and sessions default to Redis storage, and DATABASE is the other choice.
		 */
		public Service roles = Service.REDIS;
		public Service sessions = Service.REDIS;

	}

	public static Class<? extends VeltazaUser> userClass;


	/**
	 * When left null, these are filled by ProfoundServer.initialize from the environment.
	 */
	public static String publicUrl;

	public static String platformUrl;

}
