/*
 * Serializable holder for the saved server logins; addLogin appends straight to the list given to
 * the constructor.
 */
package br.com.meldaria.reports.plugin.model.bean;

import java.io.Serializable;
import java.util.List;

public class ServersConfig implements Serializable{
	private List<Config> logins;
	
	public ServersConfig(List<Config> logins)
	{
		this.logins = logins;
	}
	
	public void addLogin(Config login)
	{
		logins.add(login);
	}

	public List<Config> getLogins()
	{
		return logins;
	}
}
