package br.com.meldaria.reports.plugin.model.dao;

import br.com.meldaria.reports.plugin.model.bean.Arquivo;
import br.com.meldaria.reports.plugin.model.bean.Relatorio;
import br.com.meldaria.reports.plugin.model.service.SWServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.CRC32;

import org.openide.cookies.EditorCookie;
import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.windows.TopComponent;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The reports of the logged-in server. They are read and written through SWServer, and each one is
 * kept locally in the configuration's folder under its number, beside a record of its last sync
 * (the last download or send): the server's last change then and each file's checksum then.
 */
public class RelatorioDAO {

    /**
     * Every call goes to module mge with the service name prefixed, e.g. listarRelatorios becomes
     * VisualizadorRelatorios.listarRelatorios.
     */
    private static final String MODULO = "mge";
    private static final String SERVICO = "VisualizadorRelatorios.";
    /**
     * The sync record inside each report folder; listing and sending skip it.
     */
    private static final String SINCRONIZACAO = ".sincronizacao";
    /**
     * Key of the server's last change in the record; no file name can take it.
     */
    private static final String DHALTER = "/DHALTER";
    /**
     * Whole seconds only, so two changes within the same second compare equal. Parsing uses the
     * default time zone.
     */
    private static final String FORMATO_DATA = "dd/MM/yyyy HH:mm:ss";

    public List<Relatorio> getRelatorios() {
        List<Relatorio> relatorios = new ArrayList<Relatorio>();
        for (Element e : elementos(chamar("listarRelatorios", ""), "relatorio")) {
            Relatorio r = new Relatorio();
            r.setNurfe(Integer.valueOf(e.getAttribute("NURFE")));
            r.setDescricao(e.getAttribute("DESCRICAO"));
            r.setCodUsuario(e.getAttribute("CODUSU"));
            r.setNomeUsuario(e.getAttribute("NOMEUSU"));
            r.setDataUltimaAlteracao(toCalendar(e.getAttribute("DHALTER")));
            relatorios.add(r);
        }
        return relatorios;
    }

    public String getCaminhoPastaRelatorio(Relatorio relatorio) {
        return pasta(relatorio).getPath();
    }

    public boolean pastaRelatorioExiste(Relatorio relatorio) {
        return pasta(relatorio).isDirectory();
    }

    public boolean relatorioTemArquivos(Relatorio relatorio) {
        return !arquivosLocais(relatorio).isEmpty();
    }

    /**
     * Replaces the local folder with the server's current files.
     */
    public void baixarRelatorio(Relatorio relatorio) {
        // The download comes first, so a failed call leaves the local folder as it was.
        Element baixado = baixar(relatorio);
        File pasta = pasta(relatorio);
        // Deleting first also drops local files the server no longer has, and the old sync record.
        deleteFolder(pasta);
        pasta.mkdirs();
        for (Element arquivo : elementos(baixado, "arquivo")) {
            escrever(new File(pasta, arquivo.getAttribute("NOME")), Base64.getDecoder().decode(arquivo.getTextContent()));
        }
        // Recorded after writing, so the checksums are those of the files just written.
        registrarSincronizacao(relatorio, baixado.getAttribute("DHALTER"));
    }

    /**
     * Sends every file of the local folder; on the server they replace the report's files.
     */
    public void enviarRelatorio(Relatorio relatorio) {
        StringBuilder corpo = new StringBuilder("<relatorio NURFE=\"" + relatorio.getNurfe() + "\">");
        for (File arquivo : arquivosLocais(relatorio)) {
            // Only the name needs escaping, since content goes as Base64. Files go in name order
            // and the sync record is left out.
            corpo.append("<arquivo NOME=\"").append(atributo(arquivo.getName())).append("\">")
                    .append(Base64.getEncoder().encodeToString(ler(arquivo))).append("</arquivo>");
        }
        corpo.append("</relatorio>");
        // The server's new DHALTER from the answer becomes the base for later
        // relatorioDesatualizado checks.
        Element enviado = primeiro(chamar("salvarRelatorio", corpo.toString()), "relatorio");
        registrarSincronizacao(relatorio, enviado.getAttribute("DHALTER"));
    }

    /**
     * Creates the report on the server with the given description and sets its new number.
     */
    public void createNurfe(Relatorio relatorio) {
        // The local folder is named after this number, so it must be set before any local file is
        // written.
        Element criado = primeiro(chamar("criarRelatorio", "<relatorio DESCRICAO=\"" + atributo(relatorio.getDescricao()) + "\"/>"), "relatorio");
        relatorio.setNurfe(Integer.valueOf(criado.getAttribute("NURFE")));
    }

    public void removerRelatorio(Relatorio relatorio) {
        // The server call comes first; if it throws, the local folder is kept.
        chamar("removerRelatorio", corpo(relatorio));
        excluirPasta(relatorio);
    }

    public void removerArquivo(Relatorio relatorio, Arquivo arquivo) {
        // Only the local copy goes. The sync record still lists it, so it shows as altered until
        // the next sync.
        new File(pasta(relatorio), arquivo.getNome()).delete();
    }

    public void excluirPasta(Relatorio relatorio) {
        deleteFolder(pasta(relatorio));
    }

    /**
     * Deletes the folder with all it holds; a plain file is just deleted.
     */
    public void deleteFolder(File pasta) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion there.
        File[] conteudo = pasta.listFiles();
        if (conteudo != null) {
            for (File item : conteudo) {
                deleteFolder(item);
            }
        }
        pasta.delete();
    }

    /**
     * The report's files on the server, each marked altered when its local copy changed, or was
     * deleted, since the last sync.
     */
    public List<Arquivo> getResumArquivos(Relatorio relatorio) {
        Properties registro = lerSincronizacao(relatorio);
        List<Arquivo> arquivos = new ArrayList<Arquivo>();
        for (Element e : elementos(chamar("listarArquivos", corpo(relatorio)), "arquivo")) {
            Arquivo a = new Arquivo();
            a.setNome(e.getAttribute("NOME"));
            a.setSequencia(Integer.valueOf(e.getAttribute("SEQUENCIA")));
            a.setSize(Long.parseLong(e.getAttribute("TAMANHO")));
            // Files with no entry in the record, or a report with no record at all, are left
            // unmarked here.
            if (registro != null && registro.getProperty(a.getNome()) != null) {
                File local = new File(pasta(relatorio), a.getNome());
                // A missing local copy counts as altered.
                a.setAlterado(!local.isFile() || !registro.getProperty(a.getNome()).equals(resumo(ler(local))));
            }
            arquivos.add(a);
        }
        return arquivos;
    }

    /**
     * True when a local file was changed, added or deleted since the last sync. Makes no server
     * call.
     */
    public boolean haAlteracoes(Relatorio relatorio) {
        Properties registro = lerSincronizacao(relatorio);
        if (registro == null) {
            return false;
        }
        // With the time gone, only name-to-checksum entries remain, matching estadoLocal.
        // Properties compares as a Map.
        registro.remove(DHALTER);
        // An added or deleted file adds or drops an entry, so either makes the maps differ.
        return !registro.equals(estadoLocal(relatorio));
    }

    /**
     * With compararServidor, the local files are also compared, by name and content, with the
     * server's current ones.
     */
    public boolean haAlteracoes(Relatorio relatorio, boolean compararServidor) {
        boolean alterado = haAlteracoes(relatorio);
        // The server is called only when no local change was found and compararServidor is set.
        if (alterado || !compararServidor) {
            return alterado;
        }
        Map<String, String> servidor = new HashMap<String, String>();
        for (Element arquivo : elementos(baixar(relatorio), "arquivo")) {
            servidor.put(arquivo.getAttribute("NOME"), resumo(Base64.getDecoder().decode(arquivo.getTextContent())));
        }
        // Names and CRC32s only. The server's side has no sync record to leave out.
        return !servidor.equals(estadoLocal(relatorio));
    }

    /**
     * True when the report is local and its given last change is later than the server's last
     * change at the last sync.
     */
    public boolean relatorioDesatualizado(Relatorio relatorio) {
        Properties registro = lerSincronizacao(relatorio);
        // Strictly later: equal times, to the second, count as up to date.
        return registro != null && relatorio.getDataUltimaAlteracao().after(toCalendar(registro.getProperty(DHALTER)));
    }

    /**
     * Opens each .jrxml of the local folder in the host's editor.
     */
    public void abrirArquivos(Relatorio relatorio) {
        for (File arquivo : arquivosLocais(relatorio)) {
            if (arquivo.getName().endsWith(".jrxml")) {
                try {
                    // toFileObject needs an absolute, normalized file.
                    DataObject dataObj = DataObject.find(FileUtil.toFileObject(FileUtil.normalizeFile(arquivo)));
                    OpenCookie open = dataObj.getLookup().lookup(OpenCookie.class);
                    if (open != null) {
                        open.open();
                    } else {
                        // Used only when the data object offers no OpenCookie.
                        dataObj.getLookup().lookup(EditorCookie.class).open();
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * The opened editors whose file is in the report's folder.
     */
    public List<Arquivo> getArquivosAbertos(Relatorio relatorio) {
        // Normalized so it can equal the parent of the normalized files FileUtil.toFile gives.
        File pasta = FileUtil.normalizeFile(pasta(relatorio));
        List<Arquivo> abertos = new ArrayList<Arquivo>();
        for (TopComponent comp : TopComponent.getRegistry().getOpened()) {
            DataObject dataObj = comp.getLookup().lookup(DataObject.class);
            File arquivo = dataObj == null ? null : FileUtil.toFile(dataObj.getPrimaryFile());
            // Only files directly in the folder match; editors with no file on disk are skipped.
            if (arquivo != null && pasta.equals(arquivo.getParentFile())) {
                Arquivo a = new Arquivo();
                a.setNome(arquivo.getName());
                a.setTopComponent(comp);
                abertos.add(a);
            }
        }
        return abertos;
    }

    private File pasta(Relatorio relatorio) {
        return new File(SystemDAO.getConfigFolder(), String.valueOf(relatorio.getNurfe()));
    }

    /**
     * The report's local files by name, without the sync record; empty when there is no folder.
     */
    private List<File> arquivosLocais(Relatorio relatorio) {
        List<File> arquivos = new ArrayList<File>();
        File[] conteudo = pasta(relatorio).listFiles();
        if (conteudo != null) {
            // Name order for sending and opening.
            Arrays.sort(conteudo);
            for (File arquivo : conteudo) {
                if (arquivo.isFile() && !arquivo.getName().equals(SINCRONIZACAO)) {
                    arquivos.add(arquivo);
                }
            }
        }
        return arquivos;
    }

    private Map<String, String> estadoLocal(Relatorio relatorio) {
        Map<String, String> estado = new HashMap<String, String>();
        for (File arquivo : arquivosLocais(relatorio)) {
            estado.put(arquivo.getName(), resumo(ler(arquivo)));
        }
        return estado;
    }

    private void registrarSincronizacao(Relatorio relatorio, String dhAlter) {
        Properties registro = new Properties();
        registro.putAll(estadoLocal(relatorio));
        registro.setProperty(DHALTER, dhAlter);
        try {
            // The report folder must already exist here.
            OutputStream os = new FileOutputStream(new File(pasta(relatorio), SINCRONIZACAO));
            registro.store(os, null);
            os.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The record of the last sync, or null when the report has no local copy.
     */
    private Properties lerSincronizacao(Relatorio relatorio) {
        File arquivo = new File(pasta(relatorio), SINCRONIZACAO);
        if (!arquivo.isFile()) {
            return null;
        }
        Properties registro = new Properties();
        try {
            InputStream is = new FileInputStream(arquivo);
            registro.load(is);
            is.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return registro;
    }

    private Element baixar(Relatorio relatorio) {
        return primeiro(chamar("baixarRelatorio", corpo(relatorio)), "relatorio");
    }

    private Element chamar(String servico, String corpo) {
        try {
            return (Element) SWServer.call(SERVICO + servico, MODULO, corpo).getElementsByTagName("responseBody").item(0);
        } catch (Exception e) {
            // The server's message stays the message, e.g. the rejected-login text.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private static String corpo(Relatorio relatorio) {
        return "<relatorio NURFE=\"" + relatorio.getNurfe() + "\"/>";
    }

    private static String atributo(String texto) {
        // & goes first so the ampersands added by the other replacements are not escaped twice.
        // E.g. a "b" & c becomes a &quot;b&quot; &amp; c.
        return texto.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static Element primeiro(Element pai, String tag) {
        // Null when no such tag exists.
        return (Element) pai.getElementsByTagName(tag).item(0);
    }

    private static List<Element> elementos(Element pai, String tag) {
        NodeList nodes = pai.getElementsByTagName(tag);
        List<Element> elementos = new ArrayList<Element>();
        // getElementsByTagName searches all descendants, not just children. NodeList is not
        // Iterable, hence the copy.
        for (int i = 0; i < nodes.getLength(); i++) {
            elementos.add((Element) nodes.item(i));
        }
        return elementos;
    }

    private static Calendar toCalendar(String data) {
        Calendar calendar = Calendar.getInstance();
        try {
            // A new SimpleDateFormat each call, as one instance is not thread-safe.
            calendar.setTime(new SimpleDateFormat(FORMATO_DATA).parse(data));
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        return calendar;
    }

    private static String resumo(byte[] conteudo) {
        CRC32 crc = new CRC32();
        crc.update(conteudo);
        // Hex of the unsigned 32-bit value with no leading zeros, e.g. a value of 255 gives ff.
        return Long.toHexString(crc.getValue());
    }

    private static byte[] ler(File arquivo) {
        try {
            return Files.readAllBytes(arquivo.toPath());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void escrever(File arquivo, byte[] conteudo) {
        try {
            // Creates the file, or truncates an existing one.
            Files.write(arquivo.toPath(), conteudo);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
