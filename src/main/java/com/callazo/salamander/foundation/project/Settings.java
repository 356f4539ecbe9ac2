/*
 * Holds one project's identifying text and its on/off options as a mutable bean that extends
 * Instance. The three strings (company, project name, project number) start empty, and every
 * boolean option starts false until its setter is called. Each field has a plain getter and setter
 * that store or return the value with no checks, no change events and no links between options, so
 * callers decide which combinations make sense. The section number is fixed and has no setter.
 */
package com.callazo.salamander.foundation.project;

/**
 * Universal project settings.
 */

public class Settings extends Instance {
   /**
    * Shared by every instance and returned unchanged by getSectionNumber, so changing it changes
    * the value for all projects at once.
    */
   private final static String SECTION_NUMBER = "23 09 23";

   /**
    * Starts as an empty string rather than null, but the setter stores whatever it is given, so a
    * null passed in comes back out of the getter.
    */
   private String companyName = "";
   private String projectName = "";
   private String projectNumber = "";
   /**
    * The boolean options below take Java's default of false, so a fresh Settings has every option
    * switched off.
    */
   private boolean limitBidders;
   /**
    * The field carries the is prefix itself, so its accessors are isMetric and setMetric rather
    * than following the isX/setX pattern with the prefix doubled.
    */
   private boolean isMetric;
   private boolean thirdPartyIntegration;
   private boolean digitalSubmittal;
   private boolean shortSpec;
   private boolean fiberOptics;
   private boolean dedicatedNetwork;
   private boolean bacnetSc;
   private boolean videoTraining;
   private boolean logicPage;
   private boolean environmentalIndex;
   private boolean indoorEnvironmentalIndex;
   private boolean timeSpanGraphicReplay;
   private boolean semanticTagging;
   private boolean networkHealthMonitoring;
   private boolean vavAutoCommissioning;
   private boolean weatherData;
   private boolean lifeSciences;
   private boolean hourlyWeatherForecast;
   private boolean doorStatus;
   private boolean ldap;
   private boolean openAdr;
   private boolean bacnetScheduling;
   private boolean emsScheduling;
   private boolean msExchangeScheduling;
   private boolean trendExport;
   private boolean hvacScheduleOptimization;
   private boolean integratedAlarmManagement;
   private boolean onguardDataConnector;
   private boolean infosilemScheduling;
   private boolean virtualIntegration;
   private boolean chilledWaterOptimizer;
   private boolean chillerPlantController;
   private boolean onPremiseFdd;
   private boolean ipOnly;
   private boolean displaysAtControllers;
   private boolean communicatingActuators;
   private boolean communicatingSensors;

   /**
    * Returns the stored reference as is; an unset value is the empty string from the field
    * initializer.
    */
   public String getCompanyName() {
      return companyName;
   }

   public void setCompanyName(String companyName){
      this.companyName = companyName;
   }

   public String getProjectName(){
      return projectName;
   }

   public void setProjectName(String projectName){
      this.projectName = projectName;
   }

   /**
    * Not backed by an instance field, so it returns the same constant for every project regardless
    * of the other settings.
    */
   public String getSectionNumber() {
      return SECTION_NUMBER;
   }

   public String getProjectNumber() {
      return projectNumber;
   }

   /**
    * Stored as text, so leading zeros or separators in a project number are kept exactly as given.
    */
   public void setProjectNumber (String projectNumber){
      this.projectNumber = projectNumber;
   }

   public boolean isLimitBidders(){
      return limitBidders;
   }

   /**
    * Like every setter in this class, it overwrites the field directly; calling it twice with the
    * same value has no further effect.
    */
   public void setLimitBidders (boolean limitBidders) {
      this.limitBidders = limitBidders;
   }

   public boolean isMetric(){
      return isMetric;
   }

   /**
    * Only flips the flag; no stored value in this class is converted between unit systems when it
    * changes.
    */
   public void setMetric (boolean metric){
      isMetric = metric;
   }

   public boolean isEnvironmentalIndex(){
      return environmentalIndex;
   }

   /**
    * Independent of indoorEnvironmentalIndex further down; setting one does not set or clear the
    * other.
    */
   public void setEnvironmentalIndex (boolean environmentalIndex) {
      this.environmentalIndex = environmentalIndex;
   }

   public boolean isTimeSpanGraphicReplay(){
      return timeSpanGraphicReplay;
   }

   public void setTimeSpanGraphicReplay (boolean timeSpanGraphicReplay){
      this.timeSpanGraphicReplay = timeSpanGraphicReplay;
   }

   public boolean isThirdPartyIntegration(){
      return thirdPartyIntegration;
   }

   public void setThirdPartyIntegration (boolean thirdPartyIntegration) {
      this.thirdPartyIntegration = thirdPartyIntegration;
   }

   public boolean isDigitalSubmittal(){
      return digitalSubmittal;
   }

   public void setDigitalSubmittal (boolean digitalSubmittal){
      this.digitalSubmittal = digitalSubmittal;
   }

   public boolean isShortSpec(){
      return shortSpec;
   }

   public void setShortSpec (boolean shortSpec){
      this.shortSpec = shortSpec;
   }

   public boolean isFiberOptics(){
      return fiberOptics;
   }

   public void setFiberOptics (boolean fiberOptics){
      this.fiberOptics = fiberOptics;
   }

   public boolean isDedicatedNetwork(){
      return dedicatedNetwork;
   }

   /**
    * This flag and ipOnly further down are separate; nothing here keeps them consistent with each
    * other.
    */
   public void setDedicatedNetwork (boolean dedicatedNetwork){
      this.dedicatedNetwork = dedicatedNetwork;
   }

   public boolean isBacnetSc(){
      return bacnetSc;
   }

   public void setBacnetSc (boolean bacnetSc){
      this.bacnetSc = bacnetSc;
   }

   public boolean isVideoTraining(){
      return videoTraining;
   }

   public void setVideoTraining (boolean videoTraining){
      this.videoTraining = videoTraining;
   }

   public boolean isLogicPage(){
      return logicPage;
   }

   public void setLogicPage (boolean logicPage){
      this.logicPage = logicPage;
   }

   public boolean isIndoorEnvironmentalIndex() {
      return indoorEnvironmentalIndex;
   }

   public void setIndoorEnvironmentalIndex(boolean indoorEnvironmentalIndex) {
      this.indoorEnvironmentalIndex = indoorEnvironmentalIndex;
   }

   public boolean isSemanticTagging() {
      return semanticTagging;
   }

   public void setSemanticTagging(boolean semanticTagging) {
      this.semanticTagging = semanticTagging;
   }

   public boolean isNetworkHealthMonitoring() {
      return networkHealthMonitoring;
   }

   public void setNetworkHealthMonitoring(boolean networkHealthMonitoring) {
      this.networkHealthMonitoring = networkHealthMonitoring;
   }

   public boolean isVavAutoCommissioning() {
      return vavAutoCommissioning;
   }

   public void setVavAutoCommissioning(boolean vavAutoCommissioning) {
      this.vavAutoCommissioning = vavAutoCommissioning;
   }

   public boolean isWeatherData() {
      return weatherData;
   }

   public void setWeatherData(boolean weatherData) {
      this.weatherData = weatherData;
   }

   public boolean isLifeSciences() {
      return lifeSciences;
   }

   public void setLifeSciences(boolean lifeSciences) {
      this.lifeSciences = lifeSciences;
   }

   /**
    * Independent of weatherData; hourly forecasts can be switched on while weather data is off.
    */
   public boolean isHourlyWeatherForecast() {
      return hourlyWeatherForecast;
   }

   public void setHourlyWeatherForecast(boolean hourlyWeatherForecast) {
      this.hourlyWeatherForecast = hourlyWeatherForecast;
   }

   public boolean isDoorStatus() {
      return doorStatus;
   }

   public void setDoorStatus(boolean doorStatus) {
      this.doorStatus = doorStatus;
   }

   public boolean isLdap() {
      return ldap;
   }

   public void setLdap(boolean ldap) {
      this.ldap = ldap;
   }

   public boolean isOpenAdr() {
      return openAdr;
   }

   public void setOpenAdr(boolean openAdr) {
      this.openAdr = openAdr;
   }

   /**
    * The BACnet, EMS, MS Exchange and Infosilem scheduling flags can all be true at once; nothing
    * here makes them mutually exclusive.
    */
   public boolean isBacnetScheduling() {
      return bacnetScheduling;
   }

   public void setBacnetScheduling(boolean bacnetScheduling) {
      this.bacnetScheduling = bacnetScheduling;
   }

   public boolean isEmsScheduling() {
      return emsScheduling;
   }

   public void setEmsScheduling(boolean emsScheduling) {
      this.emsScheduling = emsScheduling;
   }

   public boolean isMsExchangeScheduling() {
      return msExchangeScheduling;
   }

   public void setMsExchangeScheduling(boolean msExchangeScheduling) {
      this.msExchangeScheduling = msExchangeScheduling;
   }

   public boolean isTrendExport() {
      return trendExport;
   }

   public void setTrendExport(boolean trendExport) {
      this.trendExport = trendExport;
   }

   public boolean isHvacScheduleOptimization() {
      return hvacScheduleOptimization;
   }

   public void setHvacScheduleOptimization(boolean hvacScheduleOptimization) {
      this.hvacScheduleOptimization = hvacScheduleOptimization;
   }

   public boolean isIntegratedAlarmManagement() {
      return integratedAlarmManagement;
   }

   public void setIntegratedAlarmManagement(boolean integratedAlarmManagement) {
      this.integratedAlarmManagement = integratedAlarmManagement;
   }

   public boolean isOnguardDataConnector() {
      return onguardDataConnector;
   }

   public void setOnguardDataConnector(boolean onguardDataConnector) {
      this.onguardDataConnector = onguardDataConnector;
   }

   public boolean isInfosilemScheduling() {
      return infosilemScheduling;
   }

   public void setInfosilemScheduling(boolean infosilemScheduling) {
      this.infosilemScheduling = infosilemScheduling;
   }

   public boolean isVirtualIntegration() {
      return virtualIntegration;
   }

   public void setVirtualIntegration(boolean virtualIntegration) {
      this.virtualIntegration = virtualIntegration;
   }

   public boolean isChilledWaterOptimizer() {
      return chilledWaterOptimizer;
   }

   public void setChilledWaterOptimizer(boolean chilledWaterOptimizer) {
      this.chilledWaterOptimizer = chilledWaterOptimizer;
   }

   /**
    * Independent of chilledWaterOptimizer; either can be on without the other.
    */
   public boolean isChillerPlantController() {
      return chillerPlantController;
   }

   public void setChillerPlantController(boolean chillerPlantController) {
      this.chillerPlantController = chillerPlantController;
   }

   public boolean isOnPremiseFdd() {
      return onPremiseFdd;
   }

   public void setOnPremiseFdd(boolean onPremiseFdd) {
      this.onPremiseFdd = onPremiseFdd;
   }

   public boolean isIpOnly() {
      return ipOnly;
   }

   /**
    * Does not touch dedicatedNetwork, fiberOptics or bacnetSc, so any rule tying these together
    * has to be enforced by the caller.
    */
   public void setIpOnly(boolean ipOnly) {
      this.ipOnly = ipOnly;
   }

   public boolean isDisplaysAtControllers() {
      return displaysAtControllers;
   }

   public void setDisplaysAtControllers(boolean displaysAtControllers) {
      this.displaysAtControllers = displaysAtControllers;
   }

   public boolean isCommunicatingActuators() {
      return communicatingActuators;
   }

   /**
    * Actuators and sensors are flagged separately, so a project can have communicating sensors
    * without communicating actuators.
    */
   public void setCommunicatingActuators(boolean communicatingActuators) {
      this.communicatingActuators = communicatingActuators;
   }

   public boolean isCommunicatingSensors() {
      return communicatingSensors;
   }

   /**
    * Last of the option setters; a new option needs its own field, getter and setter added the
    * same way, since nothing here walks the fields generically.
    */
   public void setCommunicatingSensors(boolean communicatingSensors) {
      this.communicatingSensors = communicatingSensors;
   }
}
