package com.example.shop;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** A business class of the test web application (WebApps), outside the agent's own packages. */
@RestController
@RequestMapping("/orders")
public class OrderController {

    @GetMapping("/{id}")
    public String order(@PathVariable("id") String id) {
        return "order " + id;
    }
}
