/*
 * Holds eight fuse thresholds as Strings: base values for CPU, Mem, GC_cpu and Heap_mem, plus a
 * matching _float value for each. toString prints all eight.
 */
package com.ixnodor.agent.common.remoteconfig;

import com.ixnodor.agent.deps.com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Bound from the "fuse_rules" object; fields are read directly so the
 * capitalised JSON keys map onto them.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE)
public class RemoteFuseRule {
    /**
     * Getter visibility is NONE, so Jackson skips getCPU and the other getters when writing JSON
     * and uses these field names exactly. Default getter naming would turn getCPU into cpu and
     * lose the capitals.
     */
    private String CPU;
    /**
     * Some setters assign without this., relying on the parameter being lower case (mem) while the
     * field is Mem. If a parameter were renamed to match its field, the assignment would only set
     * the parameter and the field would stay unchanged.
     */
    private String Mem;
    private String GC_cpu;
    private String Heap_mem;
    private String CPU_float;
    private String Mem_float;
    private String GC_cpu_float;
    private String Heap_mem_float;

    public String getCPU() {
        return CPU;
    }

    public void setCPU(String CPU) {
        this.CPU = CPU;
    }

    public String getMem() {
        return Mem;
    }

    public void setMem(String mem) {
        Mem = mem;
    }

    public String getGC_cpu() {
        return GC_cpu;
    }

    public void setGC_cpu(String GC_cpu) {
        this.GC_cpu = GC_cpu;
    }

    public String getHeap_mem() {
        return Heap_mem;
    }

    public void setHeap_mem(String heap_mem) {
        Heap_mem = heap_mem;
    }

    public String getCPU_float() {
        return CPU_float;
    }

    public void setCPU_float(String CPU_float) {
        this.CPU_float = CPU_float;
    }

    public String getMem_float() {
        return Mem_float;
    }

    public void setMem_float(String mem_float) {
        Mem_float = mem_float;
    }

    public String getGC_cpu_float() {
        return GC_cpu_float;
    }

    public void setGC_cpu_float(String GC_cpu_float) {
        this.GC_cpu_float = GC_cpu_float;
    }

    public String getHeap_mem_float() {
        return Heap_mem_float;
    }

    public void setHeap_mem_float(String heap_mem_float) {
        Heap_mem_float = heap_mem_float;
    }

    @Override
    public String toString() {
        // Includes every field and prints null for any that is unset.
        return "RemoteFuseRule [CPU=" + CPU + ", Mem=" + Mem + ", GC_cpu=" + GC_cpu + ", Heap_mem=" + Heap_mem
                + ", CPU_float=" + CPU_float + ", Mem_float=" + Mem_float + ", GC_cpu_float=" + GC_cpu_float
                + ", Heap_mem_float=" + Heap_mem_float + "]";
    }

}
