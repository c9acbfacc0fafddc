package br.com.meldaria.reports.plugin.model.dao;

import br.com.meldaria.reports.plugin.model.bean.Config;

import java.io.File;

/**
 * The plugin's folders: the work folder under the user's home, holding servers.ser and one folder
 * per configuration, and the folder of the configuration logged in last.
 */
public class SystemDAO {

    /**
     * Read once when the class loads; a later change of user.home does not move it.
     */
    public static final String WORK_FOLDER = System.getProperty("user.home") + System.getProperty("file.separator") + "Meldaria-W";

    /**
     * Null until setConfigFolderName runs; RelatorioDAO builds every report folder under it.
     */
    private static File configFolder;

    public void createUserWorkFolder() {
        getUserWorkFolder().mkdirs();
    }

    public static File getUserWorkFolder() {
        return new File(WORK_FOLDER);
    }

    /**
     * After a login, the configuration's folder becomes the one where RelatorioDAO keeps that
     * server's reports; it is created when missing.
     */
    public static void setConfigFolderName(Config config) {
        // One folder per configuration name, so two configurations never share reports.
        configFolder = new File(WORK_FOLDER, config.getNome());
        configFolder.mkdirs();
    }

    public static File getConfigFolder() {
        return configFolder;
    }
}
