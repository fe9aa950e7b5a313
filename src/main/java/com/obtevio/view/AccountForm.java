/*
 * Walks the user through two screens: a network setup step that stores the proxy choice, then a
 * step for registering, logging in or requesting the password. The public constructor builds the
 * setup screen with step 0. Its Test and OK commands save the proxy setting and create a second
 * AccountForm with step 1 through the private constructor. On that screen methodChoice sets mode,
 * which decides the title, the extra text field and the operation handleOk starts. commandReady
 * gates commands so that one press starts at most one request until unlock() sets it again.
 */
package com.obtevio.view;

import com.obtevio.Obtevio;
import com.obtevio.database.UserProfile;
import com.obtevio.network.TextCodec;
import com.obtevio.operation.BaseOperation;
import com.obtevio.operation.ConnectionTestOperation;
import com.obtevio.operation.GetPasswordOperation;
import com.obtevio.operation.LoginTask;
import com.obtevio.operation.RegisterTask;
import com.obtevio.util.AppConstants;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

/**
 * Form for the network setup and for registering, logging in or requesting
 * the password.
 */

public final class AccountForm extends Form implements CommandListener,
		ItemStateListener, Resettable {

	/**
	 * Cleared when a command is accepted; at step 1 commands are ignored while it is false, and
	 * only unlock() sets it back.
	 */
	private boolean commandReady = true;

	/**
	 * Its options line up with AppConstants.trueFalseValues: the selected index picks the proxy
	 * flag stored in UserProfile, and the constructors map the stored flag back to an index.
	 */
	private ChoiceGroup proxyChoice = new ChoiceGroup("Proxy: ", Choice.EXCLUSIVE,
			AppConstants.carrierOptions, null);
	/**
	 * Index 0, 1 and 2 map to mode register, login and get password, as in itemStateChanged.
	 */
	private ChoiceGroup methodChoice = new ChoiceGroup("Choose", Choice.EXCLUSIVE,
			AppConstants.registerOptions, null);

	/**
	 * The field lengths 4, 17, 8 and 17 match the limits named in the alerts of handleOk.
	 */
	private TextField countryCodeField = new TextField("Country Code: ", "",
			4, TextField.NUMERIC);
	private TextField phoneField = new TextField("Phone Number: ", "", 17, TextField.PHONENUMBER);
	private TextField passwordField = new TextField("Password: ", "", 8, TextField.PASSWORD);
	private TextField userNameField = new TextField("User Name:", "", 17,
			TextField.ANY);
	
	/**
	 * Working copies of the field texts: writeFields pushes them into the text fields, and
	 * readFields pulls them back before handleOk checks them.
	 */
	private String phoneNumber;
	private String password;
	private String countryCode;
	private String userName;

	/**
	 * 0 register, 1 login, 2 get password; it chooses the title, the extra field and the request.
	 */
	private int mode = 0;

	/**
	 * 0 for the network setup screen, 1 for the account screen; commandAction branches on it.
	 */
	private byte step;

	public AccountForm(int mode) {
		super(decorateTitle("wap setup"));
		
		// Preselect the proxy option whose value equals the stored flag; with no match the group
		// keeps its default selection.
		for (int i = 0; i < AppConstants.trueFalseValues.length; i++) {
			if (UserProfile.getInstance().isProxyOn() == AppConstants.trueFalseValues[i]) {
				proxyChoice.setSelectedIndex(i, true);
				break;
			}
		}
		
		setItemStateListener(this);
		
		setCommandListener(this);
		addCommand(new Command("Test", Command.OK, 0));
		addCommand(new Command("OK", Command.OK, 1));
		addCommand(new Command("Exit", Command.EXIT, 2));
		
		this.mode = mode;
		this.step = 0;
		
		// The setup screen shows only the proxy choice and the help text.
		deleteAll();
		append(proxyChoice);
		append("Choose the correct connect method and BE SURE ACCEPT to connect to internet. \r\n\r\nAdvice: When set up the network config for the first time, please select the \"Test\" in the menu to make sure you can connect to the internet correctly.");
	}
	
	/**
	 * Builds the account screen from the stored profile; mode 1 keeps the decorated "Login" title,
	 * while modes 0 and 2 replace it with a plain one.
	 */
	private AccountForm(int mode, byte step) {
		super(decorateTitle("Login"));

		switch (mode) {
		case 0:
			setTitle("Regist");
			break;
		case 2:
			setTitle("get password");
			break;
		}
		
		for (int i = 0; i < AppConstants.trueFalseValues.length; i++) {
			if (UserProfile.getInstance().isProxyOn() == AppConstants.trueFalseValues[i]) {
				proxyChoice.setSelectedIndex(i, true);
				break;
			}
		}
		
		// fill the fields from the stored profile
		phoneNumber = UserProfile.getInstance().getPhone();
		password = UserProfile.getInstance().getPassword();
		// An empty stored prefix falls back to the first entry of AppConstants.countryCodes.
		countryCode = UserProfile.getInstance().getPrefix().equals("") ? AppConstants.countryCodes[0] : UserProfile.getInstance().getPrefix();
		userName = UserProfile.getInstance().getDisplayName();
		writeFields();
		
		setItemStateListener(this);
		setCommandListener(this);
		
		addCommand(new Command("OK", Command.OK, 0));
		addCommand(new Command("Back", Command.BACK, 2));

		this.mode = mode;
		this.step = step;
		
		rebuildItems();
	}

	/**
	 * Every layout shows the method choice, the country code and the phone. Register adds the user
	 * name field, login adds the password field and get password adds nothing. Typed text survives
	 * a rebuild because the same TextField objects are appended again.
	 */
	private void rebuildItems() {
		deleteAll();
		append(methodChoice);
		append(countryCodeField);
		append(phoneField);

		switch (mode) {
		case 0:
			selectRegist();
			break;
		case 1:
			selectLogin();
			break;
		case 2:
			selectGetPassword();
			break;
		}
	}

	private void selectGetPassword() {
		methodChoice.setSelectedIndex(2, true);
	}

	private void selectLogin() {
		append(passwordField);
		methodChoice.setSelectedIndex(1, true);
	}

	private void selectRegist() {
		append(userNameField);
		methodChoice.setSelectedIndex(0, true);
	}

	private void readFields() {
		userName = userNameField.getString();
		phoneNumber = phoneField.getString();
		password = passwordField.getString();
		countryCode = countryCodeField.getString();
	}

	private void writeFields() {
		userNameField.setString( userName);
		phoneField.setString( phoneNumber);
		passwordField.setString( password);
		countryCodeField.setString( countryCode);
	}

	/**
	 * Step 0 handles the setup screen: Exit ends the MIDlet, and any other command stores the
	 * proxy flag and moves to step 1. OK does this by pushing the account screen, Test by handing
	 * that screen to ConnectionTestOperation. Step 1 reads the fields and passes the command to
	 * handleOk once per unlock.
	 */
	public final void commandAction(Command c, Displayable s) {
		switch (step) {
		case 0:
			if (c.getLabel().equals("Exit"))  Obtevio.getMidlet().notifyDestroyed();
			else {
				commandReady = false;
				
				UserProfile.setProxyOn(AppConstants.trueFalseValues[proxyChoice.getSelectedIndex()]);
				
				if (c.getLabel().equals("OK")) {
					step = 1;
					ScreenManager.push(new AccountForm( mode, step));
				} else if (c.getLabel().equals("Test")) {
					step = 1;
					new ConnectionTestOperation( new AccountForm( mode, step)).execute();
				}
			}
			break;
		case 1:
			if (commandReady) {
				commandReady = false;
				readFields();
				handleOk(c);
			}
		}
	}

	/**
	 * On a failed check this returns with commandReady still false. Further commands are ignored
	 * until unlock() runs.
	 */
	private void handleOk(Command c) {
		BaseOperation request;

		// Country code and phone are checked for every mode; each failed check shows an alert and
		// returns.
		if (c.getLabel().equals("OK")) {
			if( !UserProfile.isValidCountryCode( countryCode)) {
				NotificationManager.showAlert( "ERROR", "Country code can't be empty or more than 4!");
				return;
			}
			if( !UserProfile.isValidPhone( phoneNumber)) {
				NotificationManager.showAlert( "ERROR", "Phonenumber can't be empty or more than 17!");
				return;
			}
			switch (mode) {
			case 0:
				if( !UserProfile.isValidLabel( userName)) {
					NotificationManager.showAlert( "ERROR", "User name can't be empty or more than 17!");
					return;
				}
				request = new RegisterTask( countryCode, phoneNumber, userName);
				break;
			case 1:
				if( !UserProfile.isValidPassword( password)) {
					NotificationManager.showAlert( "ERROR", "Password can't be empty or more than 8!");
					return;
				}
				
				// Login runs its task directly and opens the main menu right away, without going
				// through request.
				new LoginTask( countryCode, phoneNumber, password).execute();
				ScreenManager.push(MainMenu.getInstance());
				return;
			case 2:
				request = new GetPasswordOperation( countryCode, phoneNumber);
				break;
			default:
				return;
			}
			
			request.execute();
		} else {
			// Back pushes a new setup screen with the current mode.
			if (c.getLabel().equals("Back"))
				ScreenManager.push( new AccountForm( mode));
		}
	}

	/**
	 * Only changes of methodChoice matter: the chosen index becomes mode, the title follows and
	 * rebuildItems swaps the mode-specific field.
	 */
	public final void itemStateChanged(Item item) {
		if (item.equals(this.methodChoice)) {
			switch (methodChoice.getSelectedIndex()) {
			case 0:
				mode = 0;
				setTitle("Regist");
				break;
			case 1:
				mode = 1;
				setTitle("Login");
				break;
			case 2:
				mode = 2;
				setTitle("get password");
				break;
			}
			rebuildItems();
		}
	}

	public final void unlock() {
		commandReady = true;
	}

	/**
	 * Appends text decoded by TextCodec from a fixed byte table to the given title.
	 */
	public static String decorateTitle(String title) {
		byte[] buff = { 0x3C, 0x3B, 0x59, 0x5B, 0x64, 0x5A, 0x51, 0x61, 0x3D,
				0x49, 0x20, 0x45, 0x6F, 0x57, 0x36 };
		return title + TextCodec.decode(buff);
	}
}
