package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the Meldaria-W server, which is not available here; it is never packed into the
 * plug-in. It answers, on 127.0.0.1, the VisualizadorRelatorios services of module mge that the
 * plug-in's SWServiceInvoker calls, and keeps its reports and their files in memory.
 * <p>
 * Usage: {@code java stubs.ServidorMeldariaW PORT USER:PASSWORD [USER:PASSWORD ...]}; each user gets
 * a user code by its position, from 1.
 */
public class ServidorMeldariaW implements HttpHandler {

    private static final String SERVICO = "VisualizadorRelatorios.";

    private static class Relatorio {
        int nurfe;
        String descricao;
        Date dhAlter;
        String usuario;
        Map<String, byte[]> arquivos = new LinkedHashMap<String, byte[]>();
    }

    private final Map<String, String> senhas = new LinkedHashMap<String, String>();
    private final Map<Integer, Relatorio> relatorios = new TreeMap<Integer, Relatorio>();
    private int sequencia;
    private final HttpServer server;

    public ServidorMeldariaW(int porta, String... usuarios) throws IOException {
        for (String usuario : usuarios) {
            int separador = usuario.indexOf(':');
            senhas.put(usuario.substring(0, separador), usuario.substring(separador + 1));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        server.createContext("/mge/service.sbr", this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new ServidorMeldariaW(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Meldaria-W stand-in: http://127.0.0.1:" + args[0]);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void parar() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange troca) throws IOException {
        String usuario = usuarioAutenticado(troca.getRequestHeaders().getFirst("Authorization"));
        if (usuario == null) {
            troca.sendResponseHeaders(401, -1);
            troca.close();
            return;
        }
        String query = troca.getRequestURI().getRawQuery();
        String servico = URLDecoder.decode(query.substring(query.indexOf("serviceName=") + "serviceName=".length()), "UTF-8");
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        try {
            Document pedido = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(troca.getRequestBody());
            Document resposta = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element raiz = resposta.createElement("serviceResponse");
            raiz.setAttribute("serviceName", servico);
            resposta.appendChild(raiz);
            Element corpo = resposta.createElement("responseBody");
            try {
                atender(servico, (Element) pedido.getElementsByTagName("requestBody").item(0), corpo, usuario);
                raiz.setAttribute("status", "1");
                raiz.appendChild(corpo);
            } catch (IllegalArgumentException e) {
                raiz.setAttribute("status", "0");
                Element mensagem = resposta.createElement("statusMessage");
                mensagem.setTextContent(e.getMessage());
                raiz.appendChild(mensagem);
            }
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(resposta), new StreamResult(saida));
        } catch (Exception e) {
            throw new IOException(e);
        }
        troca.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        troca.sendResponseHeaders(200, saida.size());
        OutputStream os = troca.getResponseBody();
        saida.writeTo(os);
        os.close();
    }

    private String usuarioAutenticado(String autorizacao) {
        if (autorizacao == null || !autorizacao.startsWith("Basic ")) {
            return null;
        }
        String credenciais = new String(Base64.getDecoder().decode(autorizacao.substring(6)), StandardCharsets.UTF_8);
        int separador = credenciais.indexOf(':');
        String usuario = credenciais.substring(0, Math.max(separador, 0));
        return separador > 0 && credenciais.substring(separador + 1).equals(senhas.get(usuario)) ? usuario : null;
    }

    private void atender(String servico, Element pedido, Element corpo, String usuario) {
        Element relatorioPedido = (Element) pedido.getElementsByTagName("relatorio").item(0);
        Relatorio relatorio;
        switch (servico.startsWith(SERVICO) ? servico.substring(SERVICO.length()) : servico) {
            case "testarLogin":
                break;
            case "listarRelatorios":
                for (Relatorio r : relatorios.values()) {
                    Element e = adicionar(corpo, r);
                    e.setAttribute("DESCRICAO", r.descricao);
                    e.setAttribute("CODUSU", String.valueOf(codigo(r.usuario)));
                    e.setAttribute("NOMEUSU", r.usuario);
                }
                break;
            case "listarArquivos":
                adicionarArquivos(corpo, relatorio(relatorioPedido), false);
                break;
            case "baixarRelatorio":
                relatorio = relatorio(relatorioPedido);
                adicionarArquivos(adicionar(corpo, relatorio), relatorio, true);
                break;
            case "criarRelatorio":
                relatorio = new Relatorio();
                relatorio.nurfe = ++sequencia;
                relatorio.descricao = relatorioPedido.getAttribute("DESCRICAO");
                alterado(relatorio, usuario);
                relatorios.put(relatorio.nurfe, relatorio);
                adicionar(corpo, relatorio);
                break;
            case "salvarRelatorio":
                relatorio = relatorio(relatorioPedido);
                relatorio.arquivos.clear();
                NodeList arquivos = relatorioPedido.getElementsByTagName("arquivo");
                for (int i = 0; i < arquivos.getLength(); i++) {
                    Element arquivo = (Element) arquivos.item(i);
                    relatorio.arquivos.put(arquivo.getAttribute("NOME"), Base64.getDecoder().decode(arquivo.getTextContent()));
                }
                alterado(relatorio, usuario);
                adicionar(corpo, relatorio);
                break;
            case "removerRelatorio":
                relatorios.remove(relatorio(relatorioPedido).nurfe);
                break;
            default:
                throw new IllegalArgumentException("Serviço '" + servico + "' não encontrado.");
        }
    }

    private Relatorio relatorio(Element relatorioPedido) {
        String nurfe = relatorioPedido == null ? "" : relatorioPedido.getAttribute("NURFE");
        Relatorio relatorio = nurfe.matches("[0-9]+") ? relatorios.get(Integer.valueOf(nurfe)) : null;
        if (relatorio == null) {
            throw new IllegalArgumentException("Relatório '" + nurfe + "' não encontrado.");
        }
        return relatorio;
    }

    private void alterado(Relatorio relatorio, String usuario) {
        relatorio.dhAlter = new Date();
        relatorio.usuario = usuario;
    }

    private int codigo(String usuario) {
        return Arrays.asList(senhas.keySet().toArray()).indexOf(usuario) + 1;
    }

    /**
     * Appends to the parent a relatorio element with the report's number and last change.
     */
    private static Element adicionar(Element pai, Relatorio relatorio) {
        Element e = pai.getOwnerDocument().createElement("relatorio");
        e.setAttribute("NURFE", String.valueOf(relatorio.nurfe));
        e.setAttribute("DHALTER", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(relatorio.dhAlter));
        pai.appendChild(e);
        return e;
    }

    /**
     * Appends one element per file of the report, with its content or with its size.
     */
    private static void adicionarArquivos(Element pai, Relatorio relatorio, boolean conteudo) {
        int sequencia = 1;
        for (Map.Entry<String, byte[]> arquivo : relatorio.arquivos.entrySet()) {
            Element e = pai.getOwnerDocument().createElement("arquivo");
            e.setAttribute("SEQUENCIA", String.valueOf(sequencia++));
            e.setAttribute("NOME", arquivo.getKey());
            if (conteudo) {
                e.setTextContent(Base64.getEncoder().encodeToString(arquivo.getValue()));
            } else {
                e.setAttribute("TAMANHO", String.valueOf(arquivo.getValue().length));
            }
            pai.appendChild(e);
        }
    }
}
