/*
 * Handles a Tools menu action inside the NetBeans main window: each click makes sure the user work
 * folder exists, then runs the login flow or reopens the reports window. Login state lives in a
 * static flag shared by every instance, while the frames are kept per instance and created lazily.
 * When saved server configs exist, the config frame comes first and its callbacks lead into the
 * login frame, whose success callback sets the flag, builds the main window and shows it.
 */
package br.com.meldaria.reports.plugin;

import br.com.meldaria.reports.plugin.model.bean.Config;
import br.com.meldaria.reports.plugin.model.dao.ConfigDAO;
import br.com.meldaria.reports.plugin.model.dao.SystemDAO;
import br.com.meldaria.reports.plugin.view.LoginFrame;
import br.com.meldaria.reports.plugin.view.MainUI;
import br.com.meldaria.reports.plugin.view.ServersConfigFrame;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JDialog;

import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.awt.ActionRegistration;
import org.openide.windows.WindowManager;

@ActionID(category = "Tools", id = "br.com.meldaria.reports.plugin.MeldariaWPluginMain")
@ActionRegistration(displayName = "Relatórios do Meldaria-W")
@ActionReference(path = "Menu/Tools")
public class MeldariaWPluginMain implements ActionListener {

	/**
	 * Set only by the login success callback and never reset here.
	 */
	public static boolean isLoggedIn;
	
	private JDialog mainUI;
	private LoginFrame lf;
	private ServersConfigFrame config;
	private File workFolder;
	private Frame netBeansFrame;
	
    @Override
    public void actionPerformed(ActionEvent e) {
    	WindowManager mng = WindowManager.getDefault();
    	netBeansFrame = mng.getMainWindow();
    	executePrimaryActions();
        if(!isLoggedIn)
        {
        	showLogin();
        }
        else
        {
        	showMainUI();
        }
    }
    
    private void showLogin()
    {
    	// With no saved configs there is nothing to pick, so the user goes straight to a blank
    	// login form.
    	boolean firstAcess = new ConfigDAO().getConfigs().isEmpty();
    	
		// A login frame already on screen is reused rather than rebuilt.
		if(lf != null && lf.isVisible())
		{
			lf.setVisible(true);
		}
		else if(firstAcess)
		{	
			showLoginFrame(null);				
		}
		else
		{
			showConfigFrame();
		}
    }

    private void showLoginFrame(Config login)
    {
		if(lf == null)
		{
			lf = new LoginFrame(netBeansFrame);
		}
		if(login != null)
		{
			lf.setLogin(login);
			lf.enableFocusOnLoginField();
		}
		else
		{
			lf.setLogin(null);
		}
		// mainUI is assigned here before showMainUI runs, which the logged-in branch of
		// actionPerformed depends on.
		lf.showForm(new Runnable() {
			@Override
			public void run() {
				isLoggedIn = true;
				lf.dispose();
				mainUI = new MainUI(netBeansFrame);
				showMainUI();
			}
		});    	
    }
    
    private void showConfigFrame()
    {
    	if(config == null)
    	{
    		config = new ServersConfigFrame(netBeansFrame);
    	}	
		config.setVisible(true);
		// Both callbacks are set on every call, replacing those from an earlier opening; creating
		// a config leads to an empty login, while choosing one pre-fills it and focuses the login
		// field.
		config.setCreateConfigCallBack(new Runnable() {
			@Override
			public void run() {
				config.dispose();
				showLoginFrame(null);
			}
		});
		config.setUseConfigCallBack(new Runnable() {
			@Override
			public void run() {
				Config login = config.getSelectedLogin();
				config.dispose();
				showLoginFrame(login);
			}
		});
    }
    
    private void showMainUI(){
    	mainUI.setVisible(true);
    }
    
    private void executePrimaryActions()
    {
    	if(workFolder == null)
    	{
    		SystemDAO dao = new SystemDAO();
    		dao.createUserWorkFolder();
    		workFolder = dao.getUserWorkFolder();
    	}
    }
}
