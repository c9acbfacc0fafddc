/*
 * Holds one report file in memory: its name, Base64 content, size, path, a changed flag and the
 * NetBeans editor component showing it.
 */
package br.com.meldaria.reports.plugin.model.bean;

import org.openide.windows.TopComponent;

public class Arquivo {
	private Integer sequencia;
	private String nome;
	private String contentAsBase64;
	private boolean alterado;
	private long size;
	private String caminho;
	/**
	 * Stays null until a component is attached with setTopComponent.
	 */
	private TopComponent component;
	
	public void setSize(long size) {
		this.size = size;
	}
	public long getSize()
	{
		return this.size;
	}
	
	public void setAlterado(boolean alterado) {
		this.alterado = alterado;
	}
	public boolean isAlterado() {
		return alterado;
	}
	
	public Integer getSequencia()
	{
		return sequencia;
	}
	public void setSequencia(Integer sequencia)
	{
		this.sequencia = sequencia;
	}
	public String getNome()
	{
		return nome;
	}
	public void setNome(String nome)
	{
		this.nome = nome;
	}
	public String getContentAsBase64()
	{
		return contentAsBase64;
	}
	public void setContentAsBase64(String contentAsBase64)
	{
		this.contentAsBase64 = contentAsBase64;
	}
	public void setCaminho(String caminho) {
		this.caminho = caminho;
	}
	
	public String getCaminho() {
		return caminho;
	}
	/**
	 * Equality looks only at the name, so two files with the same name are equal whatever their
	 * content, path or size; a null name on the argument throws NullPointerException.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof Arquivo){
			Arquivo other = (Arquivo) obj;
			if(other.getNome().equals(getNome())){
				return true;
			}
		}
		return false;
	}
	
	public void setTopComponent(TopComponent comp)
	{
		this.component = comp;
	}
	
	public TopComponent getTopComponent(){
		return component;
	}

}
