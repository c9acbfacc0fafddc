package br.com.meldaria.reports.plugin.model.bean;

import java.io.Serializable;

/**
 * One saved server configuration. Equality, hash and order all go by the name, which is unique
 * among the saved configurations and names the configuration's work folder.
 */
public class Config implements Serializable, Comparable<Config> {
	private static final long serialVersionUID = 1L;

	private String nome;
	private String snkwUrl;
	private String usuario;
	private String senha;

	public String getNome() {
		return nome;
	}
	public void setNome(String nome) {
		this.nome = nome;
	}
	public String getSnkwUrl() {
		return snkwUrl;
	}
	public void setSnkwUrl(String snkwUrl) {
		this.snkwUrl = snkwUrl;
	}
	public String getUsuario() {
		return usuario;
	}
	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}
	public String getSenha() {
		return senha;
	}
	public void setSenha(String senha) {
		this.senha = senha;
	}

	@Override
	public int compareTo(Config other) {
		// Order, like equals and hashCode, uses only the name, so a Config with a null name throws
		// NullPointerException here. Every saved configuration needs a name.
		return nome.compareTo(other.getNome());
	}

	@Override
	public boolean equals(Object obj) {
		// Configurations with the same name are equal whatever their url, user or password.
		return obj instanceof Config && nome.equals(((Config) obj).getNome());
	}

	@Override
	public int hashCode() {
		return nome.hashCode();
	}
}
