/*
 * Boots the help-desk process. start loads the data and entity metadata, builds a Jetty server
 * bound to loopback with all servlets mounted, starts it, records it in a static field and then
 * starts the background services. stop undoes this. Both are synchronized on the class, and the
 * recorded server makes a second start fail until stop clears it. getPort reads the port actually
 * bound, which matters when port 0 was requested.
 */
package com.calvodex.servicedesk.server;

import com.adventnet.persistence.DataStore;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskEngine;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.change.action.ChangeAction;
import com.calvodex.servicedesk.helpdesk.task.PendingApprovalsTask;
import com.calvodex.servicedesk.integrations.ExternalIntegrationAction;
import com.calvodex.servicedesk.integrations.mdmp.MDMMenuAction;
import com.calvodex.servicedesk.kbase.action.SolutionAction;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.sdpai.servlet.AIAjaxServlet;

import java.util.concurrent.TimeUnit;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The start of the server: loads the data file into the persistence stand-in, loads the v3 API entity
 * metadata, and serves the v3 API (and the other servlets mounted in mountServlets) from Jetty on
 * 127.0.0.1 at the port of the setting server.port (system property or server.properties).
 */
public final class ServiceDeskServer {
	private static final Logger LOGGER = Logger.getLogger(ServiceDeskServer.class.getName());
	/**
	 * The file name used when the data.file setting is unset.
	 */
	public static final String DATA_FILE = "data.json";
	/**
	 * Guarded by the class lock, and null while stopped.
	 */
	private static Server server;

	private ServiceDeskServer() {
	}

	public static void main(String[] args) throws Exception {
		// server.port defaults to 8089. join blocks main until the server stops.
		Server s = start(ServerSettings.getInt("server.port", 8089));
		// The log shows the bound port rather than the setting, so port 0 logs the port that was
		// actually chosen.
		LOGGER.log(Level.INFO, "Help-desk server listening on http://127.0.0.1:{0}/api/v3/", String.valueOf(getPort()));
		s.join();
	}

	/** Loads the data file and the entity metadata (once per call; the data file replaces the store). */
	public static void loadData() throws Exception {
		DataStore.reset();
		DataStore.load(ServerSettings.get("data.file", DATA_FILE));
		Entity.loadMetaData();
		com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler.refreshFields();
	}

	/** Loads the data and starts serving on 127.0.0.1 at the port (0 picks a free port). */
	public static synchronized Server start(int port) throws Exception {
		// A second start without a stop fails here, before any data is reloaded.
		if (server != null) {
			throw new IllegalStateException("The server is running already");
		}
		// Data and metadata are loaded before Jetty accepts connections, so no request sees an
		// unloaded store.
		loadData();
		Server s = new Server();
		ServerConnector connector = new ServerConnector(s);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		s.addConnector(connector);
		// SESSIONS turns on HTTP session support for the mounted servlets.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		mountServlets(context);
		s.setHandler(context);
		s.start();
		// The field is set only after Jetty has started. If s.start throws, the field stays null
		// and start can be called again.
		server = s;
		// Services start after the server is recorded, so if one fails, stop can still shut the
		// server down.
		startServices();
		return s;
	}

	/** The servlets served; one line per servlet. */
	static void mountServlets(ServletContextHandler context) {
		mount(context, new V3APIServlet(), "/api/v3/*");
		// The AI servlet is wrapped so it runs with the API user set and then cleared, as the
		// actions do.
		mount(context, new AIAjaxServlet() {
			@Override
			protected void service(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse resp) throws javax.servlet.ServletException, java.io.IOException {
				ActionServlet.runAsApiUser(() -> super.service(req, resp));
			}
		}, "/AIAjaxServlet");
		mount(context, new NotificationServlet(), "/NotificationServlet");
		mount(context, new ModuleExecutorServlet("sms_configurations", com.calvodex.servicedesk.sdpapi.v2.executor.smsconfigurations.SDPAPISmsConfigExecutor::new), "/api/v3/sms_configurations");
		mount(context, new ModuleExecutorServlet("configurations", com.calvodex.servicedesk.sdpapi.v3.executor.admin.ConfigurationsExecutor::new), "/api/v3/configurations");
		mount(context, new com.calvodex.servicedesk.telephony.TelephonyEventServlet(), "/TelephonyEventServlet");
		mount(context, new com.calvodex.servicedesk.optood.servlet.OPtoODMigrationServlet(), "/OPtoODMigrationServlet");
		mount(context, new com.calvodex.servicedesk.imports.RequestImportServlet(), "/RequestImportServlet");
		mount(context, new com.calvodex.servicedesk.security.PublicKeyServlet(), "/PublicKeyServlet");
		mount(context, new RequestMenuPageServlet(), "/ui/requests/menu");
		// Each forward maps a result name to a path. For example, SDPHTMLExecutor's "default" goes
		// to /ui/requests/menu. The boolean is passed per forward and is true only for ChangeList.
		mount(context, new ActionServlet()
				.add(new ActionMapping("/ChangeAction.do", new ChangeAction())
						.addForward("AuthError", "/ui/autherror", false).addForward("takeAction", "/ui/changes/takeaction", false)
						.addForward("ChangeList", "/ui/changes", true))
				.add(new ActionMapping("/SolutionAction.do", new SolutionAction()))
				.add(new ActionMapping("/SDPHTMLExecutor.do", new com.calvodex.servicedesk.actionplugin.workorder.action.SDPHTMLExecutor())
						.addForward("default", "/ui/requests/menu", false).addForward("AuthError", "/ui/autherror", false))
				.add(new ActionMapping("/MDMMenuAction.do", new MDMMenuAction()).addForward("success", "/ui/mdm/menus", false))
				.add(new ActionMapping("/ExternalIntegrationAction.do", new ExternalIntegrationAction())
						.addForward("authSuccess", "/ui/integrations/authsuccess", false).addForward("authFailure", "/ui/integrations/authfailure", false)
						.addForward("authError", "/ui/integrations/autherror", false)
						.addForward("outlookOffice-authSuccess", "/ui/integrations/outlook/authsuccess", false)), "*.do");
	}

	/** In-process services started with the server (job scheduler, task engine ...); one line per service. */
	static void startServices() throws Exception {
		// The scheduler and task engine start before any task is scheduled on the engine.
		JobScheduler.start();
		TaskEngine.getInstance().start();
		// Each periodic task starts with no delay and repeats at its interval setting. By default,
		// pending approvals and mail fetch run every 60 seconds and scheduled requests every 30
		// seconds.
		TaskEngine.getInstance().schedulePeriodic(PendingApprovalsTask.class.getName(), new TaskContext("PendingApprovals", null, null, null, null),
				0, ServerSettings.getInt("pending.approvals.interval.seconds", 60), TimeUnit.SECONDS);
		TaskEngine.getInstance().schedulePeriodic(com.calvodex.servicedesk.mail.core.MailFetchTask.class.getName(), new TaskContext("MailFetch", null, null, null, null),
				0, ServerSettings.getInt("mail.fetch.interval.seconds", 60), TimeUnit.SECONDS);
		TaskEngine.getInstance().schedulePeriodic(com.calvodex.servicedesk.helpdesk.task.ScheduledRequestTask.class.getName(), new TaskContext("ScheduledRequests", null, null, null, null),
				0, ServerSettings.getInt("scheduled.requests.interval.seconds", 30), TimeUnit.SECONDS);
		// Scheduled to run once with no delay. The task class is named as text.
		TaskEngine.getInstance().scheduleOnce("com.calvodex.servicedesk.helpdesk.task.RequestConversationMigrationTask", new TaskContext("RequestUDFMigration", null, null, null, null), 0, TimeUnit.SECONDS);
		// The AI trainings are added on every start.
		com.calvodex.servicedesk.sdpai.utils.AIConfigUtil.addDefaultAITraining();
		com.calvodex.servicedesk.sdpai.utils.AIConfigUtil.addApprovalPredictionTraining();
	}

	public static void mount(ServletContextHandler context, HttpServlet servlet, String pathSpec) {
		context.addServlet(new ServletHolder(servlet), pathSpec);
	}

	/** The port the running server listens on, or -1. */
	public static synchronized int getPort() {
		// The first connector is the only one start adds. getLocalPort gives the real port when 0
		// was requested.
		return server == null ? -1 : ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/**
	 * Task engine and jobs stop before the server. The field is cleared in finally, so even a
	 * failed stop lets start run again.
	 */
	public static synchronized void stop() throws Exception {
		if (server != null) {
			try {
				TaskEngine.getInstance().stop();
				JobScheduler.stop();
				server.stop();
			} finally {
				server = null;
			}
		}
	}
}
