/*
 * Tests the two failure paths of SWServer. Init against an address where nothing listens ends in
 * LoginException. A call the server rejects raises an exception that carries the server's own
 * message text.
 */
package br.com.meldaria.reports.plugin.model.service;

import static br.com.meldaria.reports.plugin.Ui.config;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import br.com.meldaria.reports.plugin.Ui;

import java.net.ServerSocket;

import javax.security.auth.login.LoginException;

import org.junit.ClassRule;
import org.junit.Test;

public class SWServerTest {

    @ClassRule
    public static Ui.Servidor servidor = new Ui.Servidor();

    @Test(expected = LoginException.class)
    public void servidorInalcancavel() throws Exception {
        // Binding to port 0 takes a free port, and closing it at once leaves an address that
        // refuses connections, so init cannot log in.
        ServerSocket livre = new ServerSocket(0);
        livre.close();
        SWServer.init(config("Local", "http://127.0.0.1:" + livre.getLocalPort(), "admin", "admin"));
    }

    @Test
    public void statusZeroLevantaAMensagemDoServidor() throws Exception {
        SWServer.init(config("Local", servidor.getUrl(), "admin", "admin"));
        try {
            // NURFE 99 is not among the server's reports, so the call is expected to fail before
            // reaching fail().
            SWServer.call("VisualizadorRelatorios.baixarRelatorio", "mge", "<relatorio NURFE=\"99\"/>");
            fail();
        } catch (Exception e) {
            assertEquals("Relatório '99' não encontrado.", e.getMessage());
        }
    }
}
