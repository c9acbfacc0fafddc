/*
 * Checks ConfigDAO's cycle of saving, listing and removing. Saving a config under a name that is
 * already stored updates that entry instead of adding one. Removing a name that was never stored
 * changes nothing.
 */
package br.com.meldaria.reports.plugin.model.dao;

import static br.com.meldaria.reports.plugin.Ui.config;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.reports.plugin.Ui;
import br.com.meldaria.reports.plugin.model.bean.Config;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ConfigDAOTest {

    @Before
    public void limpar() {
        Ui.limparPastaDeTrabalho();
    }

    @Test
    public void salvaNovasAtualizaPeloNomeListaERemove() {
        ConfigDAO dao = new ConfigDAO();
        assertTrue(dao.getConfigs().isEmpty());
        dao.saveConfig(config("Produção", "http://c", "carla", "x"));
        dao.saveConfig(config("Homologação", "http://b", "bruno", "x"));
        dao.saveConfig(config("Local", "http://a", "ana", "x"));

        dao.saveConfig(config("Local", "http://novo", "admin", "x"));

        List<Config> configs = dao.getConfigs();
        assertEquals(3, configs.size());
        // The lookup uses a config that carries only the name, so the test expects Config equality
        // to go by name alone. The entry it finds holds the URL and user from the repeated save.
        Config local = configs.get(configs.indexOf(config("Local", null, null, null)));
        assertEquals("http://novo", local.getSnkwUrl());
        assertEquals("admin", local.getUsuario());

        dao.remover(config("Homologação", null, null, null));
        // Removing an absent name must not throw. The expected final order, Local then Produção,
        // differs from the order the configs were saved in.
        dao.remover(config("Inexistente", null, null, null));
        assertEquals(Arrays.asList(config("Local", null, null, null), config("Produção", null, null, null)), dao.getConfigs());
    }
}
