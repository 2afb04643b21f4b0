package palio.modules;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import palio.Instance;
import palio.Logger;
import palio.ModuleManager;
import palio.PalioException;
import palio.modules.core.Module;
import palio.modules.hetman.HetmanManager;
import palio.modules.hetman.ProcessDispatcher;
import palio.modules.hetman.ProcessExecutionContext;
import palio.modules.hetman.Result;
import palio.modules.hetman.State;
import palio.modules.hetman.Subprocess;
import palio.modules.hetman.Transition;
import palio.modules.hetman.TransitionsGroup;
import palio.modules.hetman.exceptions.BussinessException;
import palio.modules.hetman.exceptions.HetmanException;
import palio.modules.hetman.exceptions.ProcessException;
import palio.modules.hetman.tools.DefinitionConverter;
import palio.resources.PResources;

/**
 * Moduł pozwalający na implementację za pomocą dostarczonego XML-a Definition procesów zarządzania.
 */
public class Hetman extends Module{
    public static final String MESSAGE_CSS_CLASS = "HMessage";
    public static final String ERROR_MESSAGE_CSS_CLASS = "HErrorMessage";
    public static final String TRANSITION_BUTTON_CSS_CLASS = "HButton";
    static{
        // Registers this class under the module name "hetman" when the class is first loaded, so
        // the module manager can create it by that name.
        ModuleManager.registerModule("hetman", Hetman.class, 2);
    }
    private final HetmanManager manager;

    /**
     * Konstruktor standardowy usługi.
     * @param instance Obiekt instancji usługi
     * @param parameters Parametry konfiguracyjne
     * @throws PalioException Wyrzucany w razie problemów z konfiguracją usługi
     */
    public Hetman(Instance instance, Properties parameters)throws PalioException{
        super(instance, parameters);
        try{
            // The field is final, so it must be assigned here or the constructor must throw. Any
            // failure while building the manager is logged as fatal and rethrown as a
            // PalioException, so the module never exists without a manager.
            manager = new HetmanManager(instance);
        } catch(Exception ex){
            Logger.fatal(instance, PResources.get("Module.Hetman.Error.ConfigurationException"), ex);
            throw PalioException.putException(ex);
        }
    }

    @Override
    public String getVersion() {
        // This is the version string the module reports.
        return "3.0.3";
    }

    /**
     * Metoda pozwalająca na uruchomienie procesu zarządzania.
     * @param processName Identyfikator (nazwa) procesu zarządzania.
     * @param instanceId Identyfikator instancji procesu zarządzania.
     * @param contextParams Parametry kontekstu uruchomienia procesu.
     * @throws HetmanException Błąd
     * @throws PalioException Błąd
     * @throws ProcessException
     */
    public void executeProcess(String processName, Object instanceId, Map<String, Object> contextParams)throws PalioException, HetmanException, ProcessException{
        manager.getProcess(processName).executeProcess(instanceId, contextParams);
    }

    /**
     * Metoda pozwalająca na uruchomienie procesu zarządzania.
     * @param processName Identyfikator (nazwa) procesu zarządzania.
     * @param instanceId Identyfikator instancji procesu zarządzania.
     * @throws HetmanException Błąd
     * @throws PalioException Błąd
     * @throws ProcessException
     */
    public void executeProcess(String processName, Object instanceId)throws PalioException, HetmanException, ProcessException{
        // This overload passes null as the context parameters.
        executeProcess(processName, instanceId, null);
    }

    /**
     * Metoda pozwalająca na utworzenie szablonu procesu zarządzania w bazie danych.
     * @param xml XML ze strukturą szablonu.
     * @throws HetmanException Błąd
     * @throws PalioException Błąd
     */
    public void createProcessTemplate(String xml)throws HetmanException, PalioException{
        manager.getDesignerSupport().createProcessTemplate(xml);
    }

    /**
     * Metoda konwertująca XML z definicją modelu procesu w szczególnej nocie UML na
     * XML ze strukturą gotową do zaimportowania do bazy danych.
     * @param processName Nazwa procesu.
     * @param processPrefix Prefiks nazwy procesu.
     * @param processManager Managet procesu.
     * @param inputXml XML.
     * @return XML wynikowy.
     * @throws PalioException Błąd.
     */
    public static String fromUML(String processName, String processPrefix, String processManager, String inputXml)throws PalioException{
        return DefinitionConverter.fromUML(processName, processPrefix, processManager, inputXml);
    }

    /**
     * Metoda pozwalająca na wykonanie przejścia w procesie zarządzania, wykonanie kodu towarzyszącego
     * przejściu i jego aktualizację.
     * @param processName Identyfikator procesu zarządzania.
     * @param instanceId Identyfikator instancji procesu zarządzania.
     * @param destinationStateId Identyfikator stanu docelowego przejścia.
     * @return Object opisujący wynik przejścia.
     * @throws HetmanException Błąd
     * @throws PalioException Błąd
     * @throws ProcessException
     * @throws BussinessException
     */
    public Result executeTransition(String processName, Object instanceId, String destinationStateId)throws PalioException, HetmanException, ProcessException, BussinessException{
        // This overload passes no context parameters and runs without a separate transaction.
        return executeTransition(processName, instanceId, destinationStateId, null, false);
    }

    /**
     * Metoda pozwalająca na wykonanie przejścia w procesie zarządzania, wykonanie kodu towarzyszącego
     * przejściu i jego aktualizację.
     * @param processName Identyfikator procesu zarządzania.
     * @param instanceId Identyfikator instancji procesu zarządzania.
     * @param destinationStateId Identyfikator stanu docelowego przejścia.
     * @param createOwnTransaction  <code>true</code> jeśli w ramach przejścia
     * ma zostać utworzona osobna tranzakcja; <code>false</code> w przeciwnym
     * wypadku
     * @return Object opisujący wynik przejścia.
     * @throws HetmanException Błąd
     * @throws PalioException Błąd
     * @throws ProcessException
     * @throws BussinessException
     */
    public Result executeTransition(String processName, Object instanceId, String destinationStateId, Boolean createOwnTransaction)throws PalioException, HetmanException, ProcessException, BussinessException{
        // This overload passes no context parameters.
        return executeTransition(processName, instanceId, destinationStateId, null, createOwnTransaction);
    }

    /**
     * Metoda pozwalająca na wykonanie przejścia w procesie zarządzania, wykonanie kodu towarzyszącego
     * przejściu i jego aktualizację.
     * @param processName Identyfikator procesu zarządzania.
     * @param instanceId Identyfikator instancji procesu zarządzania.
     * @param destinationStateId Identyfikator stanu docelowego przejścia.
     * @param contextParams Parametry kontekstowe wykonania.
     * @return Object opisujący wynik przejścia.
     * @throws HetmanException Błąd
     * @throws PalioException Błąd
     * @throws ProcessException
     * @throws BussinessException
     */
    public Result executeTransition(String processName, Object instanceId, String destinationStateId, Map<String, Object> contextParams)throws PalioException, HetmanException, ProcessException, BussinessException{
        // This overload runs without a separate transaction.
        return executeTransition(processName, instanceId, destinationStateId, contextParams, false);
    }

    /**
     * Metoda pozwalająca na wykonanie przejścia w procesie zarządzania, wykonanie kodu towarzyszącego
     * przejściu i jego aktualizację.
     * @param processName Identyfikator procesu zarządzania.
     * @param instanceId Identyfikator instancji procesu zarządzania.
     * @param destinationStateId Identyfikator stanu docelowego przejścia.
     * @param contextParams Parametry kontekstowe wykonania.
     * @param createOwnTransaction <code>true</code> jeśli w ramach przejścia
     * ma zostać utworzona osobna tranzakcja; <code>false</code> w przeciwnym
     * wypadku
     * @return Object opisujący wynik przejścia.
     * @throws HetmanException Błąd
     * @throws PalioException Błąd
     * @throws ProcessException
     * @throws BussinessException
     */
    public Result executeTransition(String processName, Object instanceId, String destinationStateId, Map<String, Object> contextParams, Boolean createOwnTransaction)throws PalioException, HetmanException, ProcessException, BussinessException{
        // The destination id is resolved to a State of the named process before the transition is
        // run by that process's manager.
        palio.modules.hetman.Process process = manager.getProcess(processName);
        State destinationState = process.getState(destinationStateId);
        return process.getProcessManager().executeTransition(instanceId, destinationState, contextParams, createOwnTransaction);
    }

    /**
     * Metoda pozwalająca na utworzenie Result, które jest dzieckiem Object.<br>
     * Obiekt Result pozwala na zwrócenie w kodzie warunku lub przejścia pozytywnego lub
     * negatywnego wyniku przejścia, wiadomości informacyjnej lub błędu.
     * W szczególności w kodzie przejścia Result pozwala na opublikowanie parametrów
     * kontekstowych.
     * @param success Czy wynik przejścia pozytywny
     * @return Result
     */
    public static Result newResult(Boolean success){
        return new Result(success);
    }

    /**
     * Metoda pozwalająca na utworzenie Result, które jest dzieckiem Object.<br>
     * Obiekt Result pozwala na zwrócenie w kodzie warunku lub przejścia pozytywnego lub
     * negatywnego wyniku przejścia, wiadomości informacyjnej lub błędu.
     * W szczególności w kodzie przejścia Result pozwala na opublikowanie parametrów
     * kontekstowych.
     * @param success Czy wynik przejścia pozytywny.
     * @param message Wiadomość informacyjna.
     * @return Result
     */
    public static Result newResult(Boolean success, String message){
        return new Result(success, message);
    }

    /**
     * Metoda pozwalająca na utworzenie Result, które jest dzieckiem Object.<br>
     * Obiekt Result pozwala na zwrócenie w kodzie warunku lub przejścia pozytywnego lub
     * negatywnego wyniku przejścia, wiadomości informacyjnej lub błędu.
     * W szczególności w kodzie przejścia Result pozwala na opublikowanie parametrów
     * kontekstowych.
     * @param success Czy wynik przejścia pozytywny.
     * @param message Wiadomość informacyjna.
     * @param errorMessage Wiadomość błędu.
     * @return Result
     */
    public static Result newResult(Boolean success, String message, String errorMessage){
        return new Result(success, message, errorMessage);
    }

    /**
     * Metoda zwracający kontekst wykonania procesu dla bieżącego wątku.
     * @return Obiekt kontekstu wykonania.
     * @throws HetmanException Gdy dla bieżącego wątku brak kontekstu wykonania procesu
     */
    public static ProcessExecutionContext getProcessExecutionContext()throws HetmanException{
        // Callers get an exception rather than null when the current thread has no process
        // execution context.
        ProcessExecutionContext context = ProcessDispatcher.getProcessExecutionContext();
        if (context == null) throw new HetmanException(PResources.get("Module.Hetman.Error.NoProcessExecutionContext"));
        return context;
    }

    /**
     * Metoda zwracająca wskazany parametr kontekstu wykonania procesu.
     * @param name Nazwa parametru kontekstowego
     * @return Wartość parametru kontekstowego
     * @throws HetmanException Błąd
     */
    public static Object getProcessExecutionContextParam(String name)throws HetmanException{
        // This check matches the one in getProcessExecutionContext. A missing context raises an
        // error, while a missing parameter is left to getParam.
        ProcessExecutionContext context = ProcessDispatcher.getProcessExecutionContext();
        if (context == null) throw new HetmanException(PResources.get("Module.Hetman.Error.NoProcessExecutionContext"));
        return context.getParam(name);
    }

    /**
     * Metoda wywoływana w kodzie formatki stanu pozwalająca na wyświetlenie opisanych
     * tam przycisków będących przejściami ze stanu. Przejścia ze stanów są wyświetlone
     * niezależnie od tego czy grupowane czy nie.
     */
    public static void displayTransitions()throws PalioException, HetmanException{
        // Grouped transitions are drawn first, then ungrouped ones.
        displayGroupedTransitions();
        displayNotGroupedTransitions();
    }

    /**
     * Metoda wyświetlająca grupowane przejścia.
     */
    private static void displayGroupedTransitions()throws PalioException, HetmanException{
        // For each group that has its own form, the form's transitions are tried in order.
        // Transitions the user lacks privileges for are skipped, and the loop stops at the first
        // one whose condition succeeds. The group form is then rendered once, no matter how many
        // of its transitions would pass.
        ProcessExecutionContext context = getProcessExecutionContext();
        for(TransitionsGroup group : context.getCurrentState().getGroups().values()){
            if (group.getForm() == null) continue;
            // This holds the result of the last condition that was evaluated. Skipped transitions
            // leave it unchanged, so the form is rendered only if the loop ended on a successful
            // condition.
            Result rslt = null;
            for(Transition transition : group.getForm().getTransitions()){
                try{
                    if (!context.getProcess().getSecurity().hasPriv(transition.getPrivs())) continue;
                    // The transition is exposed through the context only while its condition runs.
                    // The finally block clears it to null, even on the privilege skip, because
                    // "continue" inside try still runs finally.
                    context.setCurrentTransition(transition);
                    rslt = transition.getCondition().execute(context.getInstanceId());
                    if (rslt.isSuccessful()) break;
                } finally{
                    context.setCurrentTransition(null);
                }
            }
            if (rslt != null && rslt.isSuccessful()) group.getForm().execute(context.getInstanceId());
        }
    }

    /**
     * Metoda wyświetlająca NIE-Grupowane przejścia
     */
    private static void displayNotGroupedTransitions()throws PalioException, HetmanException{
        ProcessExecutionContext context = getProcessExecutionContext();
        for(Transition transition : context.getCurrentState().getTransitions().values()){
            // A transition is drawn here only if it has no group, or its group has no form.
            // Transitions whose group has a form were already drawn by the grouped pass, so
            // together the two passes show each permitted transition once.
            if ((transition.getGroup() == null || transition.getGroup().getForm() == null)
                    && context.getProcess().getSecurity().hasPriv(transition.getPrivs())){
                try{
                    context.setCurrentTransition(transition);
                    Result rslt = transition.getCondition().execute(context.getInstanceId());
                    // When the condition fails, its informational and error messages are shown in
                    // place of the transition's form. Either message may be null, and then it is
                    // omitted.
                    if (rslt.isSuccessful()) transition.getForm().execute(context.getInstanceId());
                    else{
                        if (rslt.getMessage() != null) displayMessage(rslt.getMessage());
                        if (rslt.getErrorMessage() != null) displayErrorMessage(rslt.getErrorMessage());
                    }
                } finally{
                    context.setCurrentTransition(null);
                }
            }
        }
    }

    /**
     * Metoda pomocnicza do wyświetlania wiadomości.
     */
    private static void displayMessage(String message){
        // The message is written as it is inside a div carrying the message CSS class.
        StringBuilder buff = new StringBuilder(256)
                .append("<div class=\"").append(MESSAGE_CSS_CLASS).append("\">")
                .append(message).append("</div>");
        // Output goes to the writer of the current instance, not to a writer passed in.
        Instance.getCurrent().getWriter().println(buff.toString());
    }

    /**
     * Metoda pomocnicza do wyświetlania wiadomości błędu.
     */
    private static void displayErrorMessage(String errorMessage){
        // The error message is written as it is inside a div carrying the error CSS class.
        StringBuilder buff = new StringBuilder(256)
                .append("<div class=\"").append(ERROR_MESSAGE_CSS_CLASS).append("\">")
                .append(errorMessage).append("</div>");
        Instance.getCurrent().getWriter().println(buff.toString());
    }

    /**
     * Metoda wywoływana w formatce procesowej pozwalająca na wyświetlenie
     * przycisków akcji przejść i ewentualnej dodatkowej formatki ze stanu.
     */
    public static void displayProcess()throws HetmanException, PalioException{
        // Transitions are drawn before the state's additional view.
        displayTransitions();
        displayAdditionalStateView();
    }

    /**
     * Metoda pomocnicza do wywoływania dodatkowego formatu widoku, jako ze stanu.
     */
    private static void displayAdditionalStateView()throws HetmanException, PalioException{
        ProcessExecutionContext context = getProcessExecutionContext();
        State currentState = context.getCurrentState();
        // Without a current state, no view is drawn.
        if (currentState != null) currentState.getView().execute(context.getInstanceId());
    }

    /**
     * Metoda wyświetlająca nazwę przycisku przejścia (używana w skupkach).
     * @param destinationStateId Identyfikator stanu docelowego przejścia.
     */
    public static void displayTransitionButtonName(String destinationStateId){
        // This prints the same "HTransition_" name that displayTransitionButton gives its button.
        Instance.getCurrent().getWriter().println("HTransition_"+destinationStateId);
    }

    /**
     * Metoda, która wyświetla przycisk przejścia<br>
     * Jeśli parametr <code>cssClass</code> nie zostanie podany przycisk otrzyma klasę {@link #TRANSITION_BUTTON_CSS_CLASS}
     * Nazwa przycisku ma postać
     * <b>HTransition_</b>&lt;destinationStateId&gt;, wartościa jest nazwa przejścia.
     * @param destinationStateId Identyfikator stanu docelowego przejścia.
     * @param label Nazwa przycisku. Można pozostawić <code>null</code>, wtedy wartość zostanie przejęta z etykiety przejścia.
     * @param cssClass Klasa CSS przycisku.
     * @throws PalioException Błąd
     * @throws HetmanException Błąd
     * @throws ProcessException
     */
    public static void displayTransitionButton(String destinationStateId, String label, String cssClass)throws PalioException, HetmanException, ProcessException{
        ProcessExecutionContext context = getProcessExecutionContext();
        // The transition is looked up even when a label is given. The label is taken from it only
        // when none is passed.
        final Transition t = context.getCurrentState().getTransition(destinationStateId);
        final String buttonName = "HTransition_"+destinationStateId;
        // A null class falls back to the module's default button class.
        if (cssClass == null) cssClass = TRANSITION_BUTTON_CSS_CLASS;
        if (label == null) label = t.getLabel();
        // The button's id and name are "HTransition_" plus the destination id; for destination "B"
        // this gives "HTransition_B". The value attribute is the label.
        final String buff = "<input type=\"submit\" id=\""+buttonName+"\" name=\""+buttonName+"\" value=\""+label+"\" class=\""+cssClass+"\" >";
        Instance.getCurrent().getWriter().println(buff);        
    }

    /**
     * Metoda, która wyświetla przycisk przejścia<br>
     * Jeśli parametr <code>cssClass</code> nie zostanie podany przycisk otrzyma klasę {@link #TRANSITION_BUTTON_CSS_CLASS}
     * Nazwa przycisku ma postać
     * <b>HTransition_</b>&lt;destinationStateId&gt;, wartościa jest nazwa przejścia.
     * @param destinationStateId Identyfikator stanu docelowego przejścia.
     * @param cssClass Klasa CSS przycisku.
     * @throws PalioException Błąd
     * @throws HetmanException Błąd
     * @throws ProcessException
     */
    public static void displayTransitionButton(String destinationStateId, String cssClass)throws PalioException, HetmanException, ProcessException{
        displayTransitionButton(destinationStateId, null, cssClass);
    }

    /**
     * Metoda, która wyświetla przycisk przejścia<br>
     * Przycisk otrzyma klasę {@link #TRANSITION_BUTTON_CSS_CLASS}.
     * Nazwa przycisku ma postać
     * <b>HTransition_</b>&lt;destinationStateId&gt;, wartościa jest nazwa przejścia.
     * @param destinationStateId Identyfikator stanu docelowego przejścia.
     * @throws PalioException Błąd
     * @throws HetmanException Błąd
     * @throws ProcessException
     */
    public static void displayTransitionButton(String destinationStateId)throws PalioException, HetmanException, ProcessException{
        displayTransitionButton(destinationStateId, null, null);
    }

    /**
     * Metoda wyświetlająca ukryte pole konieczne do poprawnego wykonania przejścia.
     * @param destinationStateId Identyfikator stanu docelowego przejścia.
     * @throws HetmanException Błąd
     * @throws PalioException Błąd
     * @throws ProcessException
     */
    public static void displayTransitionHiddenField(String destinationStateId)throws PalioException, HetmanException, ProcessException{
        ProcessExecutionContext context = getProcessExecutionContext();
        // Only the effect of looking up the destination state matters here. The returned state is
        // not used.
        context.getProcess().getState(destinationStateId);
        final String fieldName = "HTransition";
        // Unlike the buttons, the hidden field always has the fixed name "HTransition", and the
        // destination id is carried in its value.
        String buff = "<input type=\"hidden\" id=\""+fieldName+"\" name=\""+fieldName+"\" value=\""+destinationStateId+"\">";
        Instance.getCurrent().getWriter().println(buff);
    }

    /**
     * Metoda pomocnicza do generowania opcji listy rozwijanej przejść.
     * @return Opcje listy rozwijanej.
     * @throws PalioException Błąd
     * @throws HetmanException Błąd
     * @throws ProcessException
     */
    public static LinkedList<Object[]> getTransitionsForDropList()throws PalioException, HetmanException, ProcessException{
        return getTransitionsForDropList(null, true);
    }

    /**
     * Metoda pomocnicza do generowania opcji listy rozwijanej przejść.
     * @param groupName Nazwa grupy przejść
     * @param checkPossibility Czy sprawdzić dostępność przejść.
     * @return Opcje listy rozwijanej.
     * @throws PalioException Błąd
     * @throws HetmanException Błąd
     * @throws ProcessException
     */
    public static LinkedList<Object[]> getTransitionsForDropList(String groupName, Boolean checkPossibility)throws PalioException, HetmanException, ProcessException{
        ProcessExecutionContext context = getProcessExecutionContext();
        LinkedList<Object[]> dropListOptions = new LinkedList<Object[]>();
        Collection<Transition> transitions;
        // With a group name, only that group's transitions are listed. Without one, all
        // transitions of the current state are listed.
        if (groupName != null) transitions = context.getCurrentState().getGroup(groupName).getTransitions();
        else transitions = context.getCurrentState().getTransitions().values();
        for(Transition t : transitions){
            // A null or false flag lists every transition without checking it. Only true runs the
            // privilege and condition check. For example, (null, false) lists all transitions of
            // the state, while (null, true) lists only those the user can take now.
            if (checkPossibility == null || !checkPossibility || (checkPossibility && isTransitionPossible(t)))
                dropListOptions.add(new Object[]{t.getDestination().getId(), t.getLabel()});
        }
        return dropListOptions;
    }

    /**
     * Metoda sprawdzająca, czy przejście jest dostępne.
     * @param destinationStateId Identyfikator stanu docelowego przejścia.
     * @return <code>true</code> jeśli przejście jest dostępne i <code>false</code> w przeciwnym razie.
     * @throws HetmanException Błąd
     * @throws PalioException Błąd
     * @throws ProcessException
     */
    public static Boolean isTransitionPossible(String destinationStateId)throws HetmanException, PalioException, ProcessException{
        ProcessExecutionContext context = getProcessExecutionContext();
        return isTransitionPossible(context.getCurrentState().getTransition(destinationStateId));
    }

    /**
     * Metoda pomocnicza do sprawdzania możliwości przejścia.
     * @param t Przejście do sprawdzenia.
     * @return <code>true</code> jeśli przejście jest dostępne i <code>false</code> w przeciwnym razie.
     * @throws HetmanException Błąd
     * @throws PalioException Błąd
     */
    private static boolean isTransitionPossible(Transition t)throws HetmanException, PalioException{
        // The previous current transition is saved and restored, not reset to null. This lets a
        // check run from inside another transition's condition or form code without losing the
        // outer transition.
        ProcessExecutionContext context = getProcessExecutionContext();
        Transition currentTransition = context.getCurrentTransition();
        try{
            context.setCurrentTransition(t);
            // The privilege check sits inside try, so an early false still restores the saved
            // transition.
            if (!context.getProcess().getSecurity().hasPriv(t.getPrivs())) return false;
            Result rslt = t.getCondition().execute(context.getInstanceId());
            return rslt.isSuccessful();
        } finally{
            context.setCurrentTransition(currentTransition);
        }
    }

    /**
     * Metoda pozwalająca na pobranie zdefiniowanego parametru kontekstowego dla stanu procesu.
     * @param processName Identyfikator procesu zarządzania.
     * @param stateId Identyfikator stanu dla którego pobieramy parametr.
     * @param paramName Nazwa parametru kontekstowego.
     * @return Wartość parametru kontekstowego.
     * @throws HetmanException Błąd
     * @throws PalioException Błąd
     * @throws ProcessException
     */
    public Object getStateParamValue(String processName, String stateId, String paramName)throws ProcessException, HetmanException, PalioException{
        return manager.getProcess(processName).getState(stateId).getParamValue(paramName);
    }

    /**
     * Metoda pozwalająca na pobranie zdefiniowanego parametru kontekstowego dla przejścia.
     * @param processName Identyfikator procesu zarządzania.
     * @param sourceStateId Identyfikator stanu źródłowego przejścia.
     * @param destinationStateId Identyfikator stanu docelowego przejścia.
     * @param paramName Nazwa parametru kontekstowego przejścia.
     * @return Wartość parametru kontekstowego.
     * @throws HetmanException Błąd
     * @throws PalioException Błąd
     * @throws ProcessException
     */
    public Object getTransitionParamValue(String processName, String sourceStateId, String destinationStateId, String paramName)throws ProcessException, HetmanException, PalioException{
        return manager.getProcess(processName).getState(sourceStateId).getTransition(destinationStateId).getParamValue(paramName);
    }

    /**
     * Metoda pozwalająca na przeprowadzenie automatycznego przejścia ze stanu bieżącego do
     * wskazanego docelowego.
     * @param destinationStateId Identyfikator stanu docelowego
     * @throws HetmanException Błąd
     * @throws ProcessException
     */
    public static void setAutoTransition(String destinationStateId)throws HetmanException, ProcessException{
        // An auto transition can be set only while a transition is current in the context, such as
        // during its condition or form code. Otherwise an error is raised.
        ProcessExecutionContext context = getProcessExecutionContext();
        final Transition currentTransition = context.getCurrentTransition();
        if (currentTransition == null) throw new HetmanException(PResources.get("Module.Hetman.Error.NoCurrentTransition"));
        // The auto transition is looked up from the destination of the current transition, so
        // destinationStateId names the next hop after the state being entered, not a transition
        // from the current state.
        context.setAutoTransition(currentTransition.getDestination().getTransition(destinationStateId));
    }

    /**
     * Metoda pozwalająca na ustalenie, czy wskazany podproces został zakończony.<br>
     * Podproces zostanie zakończony jeśli zakończony zostanie w nim wykonywany proces, a znajduje się w
     * stanie oznaczonym jako ostatni (zakończony sukcesem lub niepowodzeniem).
     * @param processName Identyfikator procesu zarządzania.
     * @param instanceId Identyfikator instancji procesu zarządzania.
     * @param subprocessName Identyfikator podprocesu.
     * @return <code>true</code> jeśli podproces jest zakończony i <code>false</code> w przeciwnym razie.
     * @throws PalioException Błąd
     * @throws ProcessException
     * @throws HetmanException Błąd
     */
    public Boolean isSubprocessFinished(String processName, Long instanceId, String subprocessName)throws PalioException, ProcessException, HetmanException{
        palio.modules.hetman.Process process = manager.getProcess(processName);
        return process.getProcessManager().isSubprocessFinished(instanceId, process.getSubprocess(subprocessName));
    }

    /**
     * Metoda pozwalająca na ustalenie, czy wskazany podproces został zakończony pomyślnie, tzn.
     * w stanie oznaczonym jako ostatni i oznaczonym jako sukces (stan "sukcesowy").
     * @param processName Identyfilator procesu zarządzania.
     * @param instanceId Identyfikator instancji procesu zarządzania.
     * @param subprocessName Identyfikator podprocesu.
     * @return <code>true</code> jeśli podproces został wykonany pozytywnie i <code>false</code> w przeciwnym razie.
     * @throws PalioException Błąd
     * @throws ProcessException
     * @throws HetmanException Błąd
     */
    public Boolean isSubprocessFinishedSuccessfully(String processName, Long instanceId, String subprocessName)throws PalioException, ProcessException, HetmanException{
        palio.modules.hetman.Process process = manager.getProcess(processName);
        return process.getProcessManager().isSubprocessFinishedSuccessfully(instanceId, process.getSubprocess(subprocessName));
    }

    /**
     * Metoda pobierająca unikalną listę stanów źródłowych, z których OD RAZU da się
     * dostać do wskazanego stanu docelowego.
     * @param processName Identyfikator procesu zarządzania.
     * @param destinationStateId Identyfikator stanu docelowego.
     * @return Lista stanów źródłowych przejść.
     * @throws ProcessException
     * @throws HetmanException Błąd
     * @throws PalioException Błąd
     */
    public ArrayList<String> getSourceStates(String processName, String destinationStateId)throws ProcessException, HetmanException, PalioException{
        return getSourceStates(processName, new Object[]{destinationStateId});
    }

    /**
     * Metoda pobierająca unikalną listę stanów źródłowych, z których OD RAZU da się
     * dostać do wskazanych stanów docelowych
     * @param processName Identyfikator procesu zarządzania.
     * @param destinationStatesIds Tablica identyfikatorów stanów docelowych.
     * @return Lista stanów źródłowych przejść.
     * @throws ProcessException
     * @throws HetmanException Błąd
     * @throws PalioException Błąd
     */
    public ArrayList<String> getSourceStates(String processName, Object[] destinationStatesIds)throws ProcessException, HetmanException, PalioException{
        // A set gathers the source ids, so a state that leads to several of the given destinations
        // appears once. For destinations X and Y both reachable from A, the result holds A once.
        // The order of the returned list is not defined.
        HashSet<String> sourceStates = new HashSet<String>();
        for(Object destinationStateId : destinationStatesIds){
            // Each element is cast to String, so a non-string id raises ClassCastException. The
            // process is looked up again for every element.
            State destinationState = manager.getProcess(processName).getState((String)destinationStateId);
            for (State sourceState : destinationState.getSourceStates())
                sourceStates.add(sourceState.getId());
        }
        return new ArrayList<String>(sourceStates);
    }

    /**
     * Metoda pobierająca listę Stanów należących do podprocesu.
     * @param processName Identyfikator procesu zarządzania.
     * @param subprocessName Identyfikator podprocesu.
     * @param includeLastNoSuccessStates Czy biorąc pod uwagę stawnu należących do
     * podprocesu, brać także stany określone jako problemowo-końcowe procesu.
     * @return Lista stanów należących do podprocesu.
     * @throws ProcessException
     * @throws HetmanException Błąd
     * @throws PalioException Błąd
     */
    public ArrayList<String> getSubprocessStates(String processName, String subprocessName, Boolean includeLastNoSuccessStates)throws ProcessException, HetmanException, PalioException{
        Subprocess subprocess = manager.getProcess(processName).getSubprocess(subprocessName);
        final ArrayList<String> states = new ArrayList<String>(subprocess.getStates().size());
        for(State state : subprocess.getStates()){
            // States that are not last are always included. Last states are included when the flag
            // is set, or when they are marked as success. For example, with the flag false, a last
            // failure state is dropped, while a last success state is kept.
            if (!state.isLast() || includeLastNoSuccessStates || (state.isLast() && state.isSuccess()))
                states.add(state.getId());
        }
        return states;
    }

    /**
     * Metoda pozwalająca na pobranie listy stanów, które są przed wskazanym stanem.
     * @param processName Identyfikator procesu zarządzania.
     * @param refStateId Identyfikator stanu referencyjnego.
     * @param includeRefState Określa czy w wyniku ma uzwględniony także stan referencyjny.
     * @return Lista stanów przed referencyjnym.
     * @throws ProcessException
     * @throws HetmanException Błąd
     * @throws PalioException Błąd
     */
    public ArrayList<String> getStatesBefore(String processName, String refStateId, Boolean includeRefState)throws ProcessException, HetmanException, PalioException{
        palio.modules.hetman.Process process = manager.getProcess(processName);
        // The states come from a set, so the order of the returned ids is not defined.
        final HashSet<State> states = process.getStatesBefore(process.getState(refStateId), includeRefState);
        final ArrayList<String> rslt = new ArrayList<String>(states.size());
        for(State state : states) rslt.add(state.getId());
        return rslt;
    }

    /**
     * Metoda pozwalająca na pobranie listy stanów, które są za wskazanym stanem.
     * @param processName Identyfikator procesu zarządzania.
     * @param refStateId Identyfikator stanu referencyjnego.
     * @param includeRefState Określa czy w wyniku ma uzwględniony także stan referencyjny.
     * @return Lista stanów za referencyjnym.
     * @throws ProcessException
     * @throws HetmanException Błąd
     * @throws PalioException Błąd
     */
    public ArrayList<String> getStatesAfter(String processName, String refStateId, Boolean includeRefState)throws ProcessException, HetmanException, PalioException{
        palio.modules.hetman.Process process = manager.getProcess(processName);
        // The states come from a set, so the order of the returned ids is not defined.
        final HashSet<State> states = process.getStatesAfter(process.getState(refStateId), includeRefState);
        final ArrayList<String> rslt = new ArrayList<String>(states.size());
        for(State state : states) rslt.add(state.getId());
        return rslt;
    }

    /**
     * Metoda zwracająca menadżer modułu.
     * @return Menadżer modułu.
     */
    public HetmanManager getManager(){
        return manager;
    }
    
    /**
     * This suppresses the compiler warning about reaching a static member through an instance
     * reference.
     */
    @SuppressWarnings("static-access")
	public void createProcessExecutionContext(String processName, Object instanceId, Map<String, Object> contextParams) 
    	throws HetmanException, ProcessException, PalioException {
    	
    	manager.getProcess(processName).getProcessManager().createProcessExecutionContext(instanceId, contextParams);
    }
}
