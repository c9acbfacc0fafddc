package br.com.meldaria.reports.plugin.model.dao;

import static br.com.meldaria.reports.plugin.Ui.criarRelatorio;
import static br.com.meldaria.reports.plugin.Ui.escrever;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.reports.plugin.Ui;
import br.com.meldaria.reports.plugin.model.bean.Arquivo;
import br.com.meldaria.reports.plugin.model.bean.Relatorio;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ServidorMeldariaW;

public class RelatorioDAOTest {

    private static ServidorMeldariaW servidor;
    private RelatorioDAO dao = new RelatorioDAO();

    @BeforeClass
    public static void iniciar() throws Exception {
        servidor = new ServidorMeldariaW(0, "admin:admin", "maria:maria");
    }

    @AfterClass
    public static void parar() {
        servidor.parar();
    }

    @Before
    public void entrar() throws Exception {
        Ui.limparPastaDeTrabalho();
        Ui.entrar(servidor.getUrl(), "admin");
    }

    @Test
    public void criaEnviaEListaORelatorioESeusArquivos() throws Exception {
        Relatorio criado = criarRelatorio("Vendas", "venda.jrxml", "compra.jrxml");

        Relatorio listado = listado(criado);
        assertEquals("Vendas", listado.getDescricao());
        assertEquals("1", listado.getCodUsuario());
        assertEquals("admin", listado.getNomeUsuario());
        List<Arquivo> arquivos = dao.getResumArquivos(listado);
        assertEquals(Arrays.asList("compra.jrxml", "venda.jrxml"), nomes(arquivos));
        assertEquals("<jasperReport name=\"compra.jrxml\"/>".length(), arquivos.get(0).getSize());
        assertFalse(arquivos.get(0).isAlterado() || arquivos.get(1).isAlterado());
        assertTrue(dao.relatorioTemArquivos(listado));
        assertFalse(dao.haAlteracoes(listado));
        assertFalse(dao.relatorioDesatualizado(listado));
    }

    @Test
    public void baixarSubstituiACopiaLocal() throws Exception {
        Relatorio relatorio = criarRelatorio("Vendas", "venda.jrxml");
        escrever(local(relatorio, "venda.jrxml"), "editado");
        escrever(local(relatorio, "extra.jrxml"), "novo");

        dao.baixarRelatorio(relatorio);

        assertEquals(Arrays.asList(".sincronizacao", "venda.jrxml"), Arrays.asList(local(relatorio, "").list()));
        assertEquals(dao.getResumArquivos(relatorio).get(0).getSize(), local(relatorio, "venda.jrxml").length());
        assertFalse(dao.haAlteracoes(relatorio));
    }

    @Test
    public void arquivoEditadoMarcaORelatorioEOArquivo() throws Exception {
        Relatorio relatorio = criarRelatorio("Vendas", "venda.jrxml", "compra.jrxml");
        escrever(local(relatorio, "venda.jrxml"), "editado");

        assertTrue(dao.haAlteracoes(relatorio));
        List<Arquivo> arquivos = dao.getResumArquivos(relatorio);
        assertFalse(arquivos.get(0).isAlterado());
        assertTrue(arquivos.get(1).isAlterado());
    }

    @Test
    public void arquivoAdicionadoOuExcluidoEAlteracao() throws Exception {
        Relatorio relatorio = criarRelatorio("Vendas", "venda.jrxml", "compra.jrxml");
        escrever(local(relatorio, "extra.jrxml"), "novo");
        assertTrue(dao.haAlteracoes(relatorio));

        dao.baixarRelatorio(relatorio);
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
        assertTrue(dao.relatorioDesatualizado(listado));
        assertFalse(dao.haAlteracoes(listado));
        assertTrue(dao.haAlteracoes(listado, true));

        dao.baixarRelatorio(listado);
        assertFalse(dao.relatorioDesatualizado(listado));
        assertFalse(dao.haAlteracoes(listado, true));
    }

    @Test
    public void semCopiaLocalNadaEstaAlteradoNemDesatualizado() throws Exception {
        Relatorio relatorio = criarRelatorio("Vendas", "venda.jrxml");

        dao.excluirPasta(relatorio);

        Relatorio listado = listado(relatorio);
        assertFalse(dao.pastaRelatorioExiste(listado));
        assertFalse(dao.relatorioTemArquivos(listado));
        assertFalse(dao.haAlteracoes(listado));
        assertFalse(dao.relatorioDesatualizado(listado));
        assertFalse(dao.getResumArquivos(listado).get(0).isAlterado());
    }

    @Test
    public void removeArquivoDepoisORelatorio() throws Exception {
        Relatorio relatorio = criarRelatorio("Vendas", "venda.jrxml", "compra.jrxml");
        Arquivo compra = new Arquivo();
        compra.setNome("compra.jrxml");

        dao.removerArquivo(relatorio, compra);
        dao.enviarRelatorio(relatorio);
        assertEquals(Arrays.asList("venda.jrxml"), nomes(dao.getResumArquivos(relatorio)));

        dao.removerRelatorio(relatorio);
        for (Relatorio r : dao.getRelatorios()) {
            assertFalse(r.getNurfe().equals(relatorio.getNurfe()));
        }
        assertFalse(local(relatorio, "").exists());
    }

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

    private static List<String> nomes(List<Arquivo> arquivos) {
        List<String> nomes = new ArrayList<String>();
        for (Arquivo a : arquivos) {
            nomes.add(a.getNome());
        }
        return nomes;
    }
}
