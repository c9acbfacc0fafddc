package br.com.meldaria.reports.plugin.model.service;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Calls the services of a Meldaria-W server over HTTP: each call POSTs a serviceRequest with the
 * user's Basic credentials and returns the parsed serviceResponse.
 */
public class SWServiceInvoker {
	private String url;
	private String usuario;
	private String senha;

	public SWServiceInvoker(String url, String usuario, String senha) {
		this.url = url;
		this.usuario = usuario;
		this.senha = senha;
	}

	/**
	 * Executa um serviço do módulo informado.
	 * 
	 * @param nomeServico
	 * @param modulo
	 * @param corpoRequisicao
	 *            - conteúdo XML do requestBody
	 * @return o documento serviceResponse
	 * @throws Exception
	 *             - com a mensagem do servidor quando o status da resposta é 0, ou quando o
	 *             usuário ou a senha são recusados.
	 */
	public Document call(String nomeServico, String modulo, String corpoRequisicao) throws Exception {
		// The module is the first path segment after url. The service name goes URL-encoded in the
		// query and, as given, in the body.
		URL endereco = new URL(url + "/" + modulo + "/service.sbr?serviceName=" + URLEncoder.encode(nomeServico, "UTF-8"));
		HttpURLConnection con = (HttpURLConnection) endereco.openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		String credenciais = usuario + ":" + senha;
		con.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString(credenciais.getBytes(StandardCharsets.UTF_8)));

		// corpoRequisicao goes in as is, so it must already be well-formed XML with escaped
		// attribute text.
		String corpo = "<serviceRequest serviceName=\"" + nomeServico + "\"><requestBody>" + corpoRequisicao
				+ "</requestBody></serviceRequest>";
		// The body must be fully written and closed before getResponseCode completes the request.
		OutputStream os = con.getOutputStream();
		os.write(corpo.getBytes(StandardCharsets.UTF_8));
		os.close();

		// Checked before reading: for a 401, getInputStream would throw an IOException instead of
		// giving this message.
		if (con.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
			throw new Exception("Usuário ou senha inválidos.");
		}

		Document resposta = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(con.getInputStream());
		Element raiz = resposta.getDocumentElement();
		// Status 0 means failure; any other value, or none, returns the document.
		if ("0".equals(raiz.getAttribute("status"))) {
			throw new Exception(raiz.getElementsByTagName("statusMessage").item(0).getTextContent());
		}
		return resposta;
	}
}
