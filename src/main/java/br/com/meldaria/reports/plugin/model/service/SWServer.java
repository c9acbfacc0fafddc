package br.com.meldaria.reports.plugin.model.service;

import br.com.meldaria.reports.plugin.model.bean.Config;

import javax.security.auth.login.LoginException;

import org.w3c.dom.Document;

/**
 * Holds the single connection shared by the whole program; every service call goes through the
 * static fields below.
 */
public class SWServer {
	private static SWServiceInvoker serviceInvoker;
	private static Config activeConfig;

	private SWServer() {
	}

	/**
	 * Inicia a comunicação com o servidor Meldaria-W.
	 * 
	 * @param login
	 * @throws LoginException
	 */
	public static void init(Config login) throws LoginException {
		activeConfig = login;
		serviceInvoker = new SWServiceInvoker(login.getSnkwUrl(), login.getUsuario(), login.getSenha());

		try {
			// A test service call with an empty body checks the credentials; any failure is turned
			// into a LoginException carrying the original message.
			SWServer.call("VisualizadorRelatorios.testarLogin", "mge", "");
		} catch (Exception e) {
			throw new LoginException("Houve um erro ao tentar fazer login no sistema.\n" + e.getMessage());
		}
	}

	/**
	 * Retorna a configuração ativa no momento.
	 * 
	 * @return Config
	 */
	public static Config getActiveConfig() {
		return activeConfig;
	}

	/**
	 * Executa um serviço de um servidor Meldaria-W já conectado.
	 * 
	 * @param nomeServico
	 * @param modulo
	 * @param corpoRequisicao
	 * @throws IllegalStateException
	 *             - Caso a comunicação com o servidor Meldaria-W ainda não tenha
	 *             sido estabelecida.
	 * @throws Exception
	 */
	public static Document call(String nomeServico, String modulo, String corpoRequisicao) throws Exception {
		// Guards calls made before any init; the invoker is only created there.
		if (null == serviceInvoker)
			throw new IllegalStateException("A comunicação com o servidor do Sankya-W ainda não foi estabelecida.");

		return serviceInvoker.call(nomeServico, modulo, corpoRequisicao);
	}
}
