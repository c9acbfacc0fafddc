/*
 * Keeps the list of saved server logins in a servers.ser file inside the user work folder, using
 * Java object serialization of a ServersConfig. Every call reads the file afresh and every change
 * rewrites the whole list, so no state is kept between calls.
 */
package br.com.meldaria.reports.plugin.model.dao;

import br.com.meldaria.reports.plugin.model.bean.Config;
import br.com.meldaria.reports.plugin.model.bean.ServersConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConfigDAO {

    /**
     * Built per instance from SystemDAO.WORK_FOLDER with the platform file separator.
     */
    private final String CONFIG_FILE = SystemDAO.WORK_FOLDER + System.getProperty("file.separator") + "servers.ser";

    public void saveConfig(Config login) {
        List<Config> configs = getConfigs();
        Config cfgExistente;
        // An existing entry, matched by Config equality, is updated in place, with only its URL
        // and user copied. The list is sorted first because binarySearch needs sorted input;
        // compareTo must agree with equals, or a negative index makes get throw. Sorting also
        // changes the order written back.
        if (configs.contains(login)) {
            
            Collections.sort(configs);
            cfgExistente = configs.get(Collections.binarySearch(configs, login));
            
            cfgExistente.setSnkwUrl(login.getSnkwUrl());
            cfgExistente.setUsuario(login.getUsuario());
        } else {
            configs.add(login);
        }

        ServersConfig config = new ServersConfig(configs);

        try {
            File file = new File(CONFIG_FILE);
            if (file.exists()) {
                file.delete();
            }
            try (OutputStream os = new FileOutputStream(file);
                    ObjectOutputStream oos = new ObjectOutputStream(os)) {
                oos.writeObject(config);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public List<Config> getConfigs() {
        ServersConfig config = null;

        File cfgFile = new File(CONFIG_FILE);
        if (cfgFile.exists()) {
            try (InputStream is = new FileInputStream(cfgFile);
                    ObjectInputStream ois = new ObjectInputStream(is)) {
                config = (ServersConfig) ois.readObject();
            } catch (IOException e) {
                throw new RuntimeException(e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }

        // A missing file yields an empty, mutable list, so callers such as saveConfig can add to
        // it; read and class errors are rethrown unchecked.
        if (config == null) {
            config = new ServersConfig(new ArrayList<Config>());
        }

        return config.getLogins();
    }
    
    public void remover(Config config)
    {
        List<Config> configs = getConfigs();
        // Removes the first equal entry; the file is rewritten even when nothing matched.
        configs.remove(config);
        
        ServersConfig configFile = new ServersConfig(configs);
        
        File file = new File(CONFIG_FILE);
        
        if(file.exists())
        {
            file.delete();
        }
        
        try (OutputStream os = new FileOutputStream(file);
                ObjectOutputStream oos = new ObjectOutputStream(os)) {
            oos.writeObject(configFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }        
    }
}
