package com.calvodex.servicedesk.integrations;

/**
 * Marks a class as a handler of an app integration plugin. The plugin handler creates it through
 * its public no-arg constructor and calls the methods the plugin registration names by
 * reflection (e.g. sendNotification(JSONObject, Long)); only classes with this mark are run.
 */
public interface AppIntegrationHandler {
}
