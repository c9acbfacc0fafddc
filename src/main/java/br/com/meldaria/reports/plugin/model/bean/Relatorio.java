/*
 * Describes one report: its number, description, owning user, last-change time and attached
 * Arquivo list, with a formatted date for display.
 */
package br.com.meldaria.reports.plugin.model.bean;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class Relatorio {
	private Integer nurfe;
	private String descricao;
	private String codUsuario;
	private String nomeUsuario;
	/**
	 * Must be set before the formatted getter or toString is called.
	 */
	private Calendar dataUltimaAlteracao;
	private List<Arquivo> arquivos;
	
	public void setNomeUsuario(String nomeUsuario) {
		this.nomeUsuario = nomeUsuario;
	}
	public String getNomeUsuario() {
		return nomeUsuario;
	}
	public void setArquivos(List<Arquivo> arquivos) {
		this.arquivos = arquivos;
	}
	public List<Arquivo> getArquivos() {
		return arquivos;
	}
	public Integer getNurfe() {
		return nurfe;
	}
	public void setNurfe(Integer nurfe) {
		this.nurfe = nurfe;
	}
	public String getDescricao() {
		return descricao;
	}
	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}
	public String getCodUsuario() {
		return codUsuario;
	}
	public void setCodUsuario(String codUsuario) {
		this.codUsuario = codUsuario;
	}
	public Calendar getDataUltimaAlteracao() {
		return dataUltimaAlteracao;
	}
	public void setDataUltimaAlteracao(Calendar dataUltimaAlteracao) {
		this.dataUltimaAlteracao = dataUltimaAlteracao;
	}
	
	/**
	 * Uses HH, a 24-hour clock, so 14:05:00 prints as 14:05:00. Throws NullPointerException when
	 * the date is null.
	 */
	public String getFormattedDataUltAlter()
	{
		return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(dataUltimaAlteracao.getTime());
	}
	
	@Override
	public String toString() {
		// Goes through the formatted getter, so a null date throws here too; nomeUsuario is left
		// out, the date prints as dd/MM/yyyy HH:mm:ss and the file list appears through the list's
		// own toString.
		return "Relatorio{" + "nurfe=" + nurfe + ", descricao=" + descricao + ", codUsuario=" + codUsuario + ", dataUltimaAlteracao=" + getFormattedDataUltAlter() + ", Arquivos = " + arquivos + '}';
	}	
}
