package br.com.meldaria.reports.plugin.model.service;

import static br.com.meldaria.reports.plugin.Ui.config;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.ServerSocket;

import javax.security.auth.login.LoginException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ServidorMeldariaW;

public class SWServerTest {

    private static ServidorMeldariaW servidor;

    @BeforeClass
    public static void iniciar() throws Exception {
        servidor = new ServidorMeldariaW(0, "admin:segredo");
    }

    @AfterClass
    public static void parar() {
        servidor.parar();
    }

    @Test(expected = LoginException.class)
    public void servidorInalcancavel() throws Exception {
        ServerSocket livre = new ServerSocket(0);
        livre.close();
        SWServer.init(config("Local", "http://127.0.0.1:" + livre.getLocalPort(), "admin", "segredo"));
    }

    @Test
    public void statusZeroLevantaAMensagemDoServidor() throws Exception {
        SWServer.init(config("Local", servidor.getUrl(), "admin", "segredo"));
        try {
            SWServer.call("VisualizadorRelatorios.baixarRelatorio", "mge", "<relatorio NURFE=\"99\"/>");
            fail();
        } catch (Exception e) {
            assertEquals("Relatório '99' não encontrado.", e.getMessage());
        }
    }
}
