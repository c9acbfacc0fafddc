/*
 * Tests how RelatorioDAO compares a report's local folder with the server copy. It checks which
 * local changes count as alterations, when a newer server version from another user makes the
 * local copy outdated, and what every check reports once the folder is gone. Before each test, the
 * work folder is cleared and the session logs in against the class-wide server rule. The helpers
 * find the server's listed version of a report by NURFE and build paths inside its local folder.
 */
package br.com.meldaria.reports.plugin.model.dao;

import static br.com.meldaria.reports.plugin.Ui.criarRelatorio;
import static br.com.meldaria.reports.plugin.Ui.escrever;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.reports.plugin.Ui;
import br.com.meldaria.reports.plugin.model.bean.Relatorio;

import java.io.File;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

public class RelatorioDAOTest {

    @ClassRule
    public static Ui.Servidor servidor = new Ui.Servidor();
    private RelatorioDAO dao = new RelatorioDAO();

    @Before
    public void entrar() throws Exception {
        Ui.limparPastaDeTrabalho();
        Ui.entrar(servidor.getUrl(), "admin");
    }

    @Test
    public void arquivoAdicionadoOuExcluidoEAlteracao() throws Exception {
        Relatorio relatorio = criarRelatorio("Vendas", "venda.jrxml", "compra.jrxml");
        // A file in the local folder that the server does not have already counts as an
        // alteration.
        escrever(local(relatorio, "extra.jrxml"), "novo");
        assertTrue(dao.haAlteracoes(relatorio));

        dao.baixarRelatorio(relatorio);
        // After a fresh download, deleting one file also counts as an alteration, and the first
        // entry of the file summary is expected to be flagged.
        local(relatorio, "compra.jrxml").delete();
        assertTrue(dao.haAlteracoes(relatorio));
        assertTrue(dao.getResumArquivos(relatorio).get(0).isAlterado());
    }

    @Test
    public void versaoMaisNovaDeOutroUsuarioDesatualizaACopiaLocal() throws Exception {
        Relatorio relatorio = criarRelatorio("Vendas", "venda.jrxml");
        Ui.enviarComoMaria(servidor.getUrl(), relatorio, "venda.jrxml", "da maria");

        Relatorio listado = listado(relatorio);
        assertEquals("maria", listado.getNomeUsuario());
        // The one-argument check ignores the newer server version and reports no alteration.
        // Passing true makes it count that version.
        assertTrue(dao.relatorioDesatualizado(listado));
        assertFalse(dao.haAlteracoes(listado));
        assertTrue(dao.haAlteracoes(listado, true));

        // Downloading clears both the outdated state and the check that counts the server version.
        dao.baixarRelatorio(listado);
        assertFalse(dao.relatorioDesatualizado(listado));
        assertFalse(dao.haAlteracoes(listado, true));
    }

    @Test
    public void semCopiaLocalNadaEstaAlteradoNemDesatualizado() throws Exception {
        Relatorio relatorio = criarRelatorio("Vendas", "venda.jrxml");

        // With no local folder, every check is expected to be false, and the summary's first entry
        // is not flagged.
        dao.excluirPasta(relatorio);

        Relatorio listado = listado(relatorio);
        assertFalse(dao.pastaRelatorioExiste(listado));
        assertFalse(dao.relatorioTemArquivos(listado));
        assertFalse(dao.haAlteracoes(listado));
        assertFalse(dao.relatorioDesatualizado(listado));
        assertFalse(dao.getResumArquivos(listado).get(0).isAlterado());
    }

    /**
     * Uses the server listing's object, matched by NURFE, so the checks see the fields the listing
     * fills in, such as the last user's name. Fails the test if the report is not listed.
     */
    private Relatorio listado(Relatorio relatorio) {
        for (Relatorio r : dao.getRelatorios()) {
            if (r.getNurfe().equals(relatorio.getNurfe())) {
                return r;
            }
        }
        throw new AssertionError("Relatório não listado");
    }

    private File local(Relatorio relatorio, String arquivo) {
        return new File(dao.getCaminhoPastaRelatorio(relatorio), arquivo);
    }
}
