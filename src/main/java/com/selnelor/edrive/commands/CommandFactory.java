/*
 * Turns a text request of the form "method [command] [JSON]" into a command class, creates that
 * class reflectively, and wraps its result in a status envelope. The method word is checked
 * against a fixed list. Methods that have a subcommand pattern in the commands map need a second
 * word that matches it. The two words are joined and capitalised into a class name in this
 * package, which must implement Command. Parse, lookup, creation and invocation failures are
 * returned as JSONObjects with status ERROR or EXCEPTION instead of being thrown.
 */
package com.selnelor.edrive.commands;

import com.selnelor.edrive.service.EDrive;
import com.selnelor.esync.ESync;
import com.selnelor.utils.json.JSONWriter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;
import org.apache.chemistry.opencmis.commons.impl.json.parser.JSONParser;
import org.apache.commons.lang.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandFactory {
	private static final Logger	logger				= LoggerFactory.getLogger(CommandFactory.class);

	/**
	 * Group 1 is the first word (letters, digits, underscore, '|' or '-'), and group 2 is the rest
	 * after optional whitespace. For example, "add mime-mapping {...}" splits into "add" and
	 * "mime-mapping {...}". Without DOTALL, an input that contains a line break does not match.
	 */
	private Pattern				commandSplitter		= Pattern.compile("^\\s*([\\w|-]+)\\s*(.*)$", Pattern.CASE_INSENSITIVE);

	/**
	 * A method listed here but absent from the commands map, such as checkout or enable, takes no
	 * subcommand.
	 */
	private static Pattern		methods				= Pattern.compile("^(add|cancel-checkout|checkin|checkout|disable|enable|get|remove|save|set|test|toggle|update|shutdown)$");
	private static Pattern		addCommands			= Pattern.compile("^(mime-mapping|synchroniser|ignore-pattern)$");
	private static Pattern		getCommands			= Pattern.compile("^(document|defaults|configuration|thumb-nails|version-history)$");
	private static Pattern		removeCommands		= Pattern.compile("^(mime-mapping|synchroniser|ignore-pattern)$");
	private static Pattern		setCommands			= Pattern.compile("^(default-type|proxy|sync-seconds|sync-direction|toggle|sync-path|enable-unfiling|repository-delete|configuration)$");
	private static Pattern		testCommands		= Pattern.compile("^(connection)$");
	private static Pattern		updateCommands		= Pattern.compile("^(configuration)$");

	/**
	 * Maps each method that needs a subcommand to the pattern of its valid subcommands. The map is
	 * filled once in the static block and only read afterwards.
	 */
	private static Map<String, Pattern> commands = new HashMap<String, Pattern>();
	static {
		commands.put("add", addCommands);
		commands.put("get", getCommands);
		commands.put("set", setCommands);
		commands.put("remove", removeCommands);
		commands.put("test", testCommands);
		commands.put("update", updateCommands);
	}

	/**
	 * Eagerly created shared instance. Its commandSplitter Pattern is immutable, and each call
	 * creates its own Matcher.
	 */
	private static CommandFactory instance = new CommandFactory();

	public static CommandFactory getInstance() {
		return instance;
	}

	public JSONObject processRequest(@SuppressWarnings("rawtypes") JSONParser parser, String request) {
		@SuppressWarnings("unchecked")
		JSONObject params = null;
		String method = null;
		String requestParams = null;
		JSONObject result = null;

		Matcher matcher = commandSplitter.matcher(request);

		if (matcher.matches()) {
			// Lower-casing lets "ADD" or "Add" match the lower-case method list.
			method = matcher.group(1).toLowerCase();
			Matcher methodMatcher = methods.matcher(method);
			if (!methodMatcher.matches()) {
				// Unknown method
				params = new JSONObject();
				params.put("result", "Unknown method [" + method + "].");
				return generateErrorResponse(params);
			}

			requestParams = matcher.group(2);
		}
		else {
			// No method at the start of the request
			params = new JSONObject();
			params.put("result", "Unknown method [" + request + "].");
			return generateErrorResponse(params);
		}

		// switch on the command
		String command = null;
		// With no subcommand pattern, for example "checkout {...}", the command is empty and group
		// 2 is taken as the JSON parameters.
		Pattern cmd = commands.get(method);
		if (cmd == null) {
			// None
			command = "";
			requestParams = matcher.group(2);
		}
		else {
			// The anchors are stripped so that messages list the alternatives, for example
			// "(connection)" for test.
			String validMethods = cmd.toString().replace("^", "").replace("$", "");
			// The remainder is split with the same pattern. If it is empty or starts with a
			// character outside the word set, such as "{", it does not match and the
			// missing-command error is returned.
			matcher = commandSplitter.matcher(requestParams);
			if (!matcher.matches()) {
				// This is the NO sub command error
	            @SuppressWarnings("unchecked")
				JSONObject obj = new JSONObject();
	            obj.put("result", "You must provide a valid command for method [" + method + "]. Valid commands are " + validMethods + ".");
	            return generateErrorResponse(obj);
			}
			command = matcher.group(1).toLowerCase();
			Matcher commandMatcher = cmd.matcher(command);
			if (!commandMatcher.matches()) {
				// Unknown sub command
				params = new JSONObject();
				params.put("result", "Unknown command [" + command + "] for method [" + method + "]. Valid commands are " + validMethods + ".");
	            return generateErrorResponse(params);
			}
			requestParams = matcher.group(2);
		}
		
		// An absent or empty remainder becomes an empty JSON object, so parameterless requests
		// such as "get defaults" still receive a params object.
		if (requestParams == null || requestParams.length() == 0) {
			requestParams = "{}";
		}
		try {
			// A parsed value that is not a JSON object, such as an array, fails the cast and is
			// reported with the same invalid-JSON message.
			params = (JSONObject) parser.parse(requestParams);
		}
		catch (Exception e) {
			return generateExceptionResponse(new CommandException(requestParams + " is not a valid JSON Object."));
		}

		// The class name comes from capitalising each dash-separated part and removing the dashes.
		// For example, "cancel-checkout" with an empty command gives "Cancel-Checkout-", which
		// becomes CancelCheckout. "get thumb-nails" becomes GetThumbNails.
		String factoryClassName = WordUtils.capitalizeFully(method + "-" + command, new char[]{'-'}).replaceAll("-", "");
		Class<?> commandClass = null;
		Object commandObject = null;
		try {
			try {
				// The class must exist in this package and have a no-argument constructor. A class
				// that exists but does not implement Command is reported with the same not-found
				// message.
				commandClass = Class.forName(getClass().getPackage().getName() + "." + factoryClassName);
				commandObject = commandClass.newInstance();
				if (commandObject instanceof Command) {
					// OK
				}
				else {
					// Non valid class
					throw new ClassNotFoundException();
				}
			}
			catch (ClassNotFoundException cnfe) {
				return generateExceptionResponse(new CommandException("No Command Class can be found for [" + factoryClassName + "]. It' full name MUST be [" + getClass().getPackage().getName() + "." + factoryClassName + "]" + " and it MUST implement the Interface [" + Command.class.getCanonicalName() + "]"));
			}
			catch (Throwable t) {
				// Any other failure while creating the instance, such as an exception from its
				// constructor, is reported as it is.
				return generateExceptionResponse(t);
			}

			// A CommandException thrown inside execute arrives wrapped in an
			// InvocationTargetException, which generateExceptionResponse unwraps.
			Method executeMethod = commandClass.getMethod("execute", EDrive.class, JSONObject.class);
			result = (JSONObject) executeMethod.invoke(commandObject, EDrive.getEDrive(), params);

		}
		catch (Exception e) {
			return generateExceptionResponse(e);
		}
		finally {
			commandObject = null;
		}

		return generateResponse(result);
	}

	public static final String RESULT = "result";
	public static final String NAME = "name";

	@SuppressWarnings("unchecked")
	public static JSONObject generateResponse(JSONObject obj) {
		JSONObject result = new JSONObject();
		String status = ((obj.get("status") == null) ? "OK" : (String) obj.get("status"));
		obj.remove("status");
		String message = (String) obj.get("message");
		if (message != null) {
			result.put("message", message);
			obj.remove("message");
		}
		result.put("status", status);
		result.put(RESULT, obj);
		// The JSON text is built only when debug logging is on. If writing fails, the object's
		// toString is logged instead.
		if (logger.isDebugEnabled()) {
			JSONWriter writer = new JSONWriter();
			try {
				result.writeJSONString(writer);
				logger.debug("OK : \n{}", writer.toString());
			}
			catch (IOException ioe) {
				logger.debug("OK : \n{}", result);
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public static JSONObject generateErrorResponse(JSONObject obj) {
		JSONObject result = new JSONObject();
		result.put("status", "ERROR");
		result.put(RESULT, obj.get(RESULT));
		if (obj.get("message") != null) {
			result.put("message", obj.get("message"));
		}
		if (logger.isDebugEnabled()) {
			JSONWriter writer = new JSONWriter();
			try {
				result.writeJSONString(writer);
				logger.debug("ERROR : \n{}", writer.toString());
			}
			catch (IOException ioe) {
				logger.debug("ERROR : \n{}", result);
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public static JSONObject generateExceptionResponse(Throwable t) {
		JSONObject result = new JSONObject();
		result.put("status", "EXCEPTION");
		if (t instanceof InvocationTargetException) {
			t = ((InvocationTargetException) t).getTargetException();
		}
		String message = t.getLocalizedMessage();
		if (message == null) {
			message = t.toString();
		}
		result.put(RESULT, message);
		if (logger.isDebugEnabled()) {
			JSONWriter writer = new JSONWriter();
			try {
				result.writeJSONString(writer);
				logger.debug("EXCEPTION : \n{}", writer.toString());
			}
			catch (IOException ioe) {
				logger.debug("EXCEPTION : \n{}", result);
			}
		}
		return result;
	}

	/**
	 * Looks up a synchroniser on the EDrive singleton. A null result becomes a CommandException,
	 * so the commands in this package do not check for null themselves.
	 */
	public static ESync getSynchroniser(String name) throws CommandException {
		ESync eSync = EDrive.getEDrive().getSynchroniser(name);
		if (eSync == null) {
			throw new CommandException("No Synchroniser registered with name [" + name + "]");
		}
		return eSync;
	}
}
